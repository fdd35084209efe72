// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet of an entity event (status byte).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutEntityStatus implements Packet<Object> {

    public final int entityId;
    public final byte status;

    public PacketPlayOutEntityStatus(Entity entity, byte status) {
        this.entityId = entity.getId();
        this.status = status;
    }

    @Override
    public String toString() {
        return "PacketPlayOutEntityStatus[entity=" + entityId + ", status=" + status + "]";
    }
}
