// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet that sets an entity's metadata values.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.DataWatcher;

public class PacketPlayOutEntityMetadata implements Packet<Object> {

    public final int entityId;
    public final List<DataWatcher.b<?>> values;

    public PacketPlayOutEntityMetadata(int entityId, List<DataWatcher.b<?>> values) {
        this.entityId = entityId;
        this.values = values;
    }

    public PacketPlayOutEntityMetadata(int entityId, DataWatcher watcher, boolean all) {
        // The flag is ignored and every defined value is sent; the server sends only changed
        // values when it is false.
        this(entityId, watcher.c());
    }

    @Override
    public String toString() {
        return "PacketPlayOutEntityMetadata[entity=" + entityId + ", values=" + values + "]";
    }
}
