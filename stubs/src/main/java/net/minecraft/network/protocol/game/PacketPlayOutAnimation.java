// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet that plays an entity animation (swing, hurt, ...).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutAnimation implements Packet<Object> {

    public final int entityId;
    public final int action;

    public PacketPlayOutAnimation(Entity entity, int action) {
        this.entityId = entity.getId();
        this.action = action;
    }

    @Override
    public String toString() {
        return "PacketPlayOutAnimation[entity=" + entityId + ", action=" + action + "]";
    }
}
