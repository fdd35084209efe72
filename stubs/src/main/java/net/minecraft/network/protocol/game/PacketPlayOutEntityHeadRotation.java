// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet that turns an entity's head.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class PacketPlayOutEntityHeadRotation implements Packet<Object> {

    public final int entityId;
    public final byte yaw;

    public PacketPlayOutEntityHeadRotation(Entity entity, byte yaw) {
        this.entityId = entity.getId();
        this.yaw = yaw;
    }

    @Override
    public String toString() {
        return "PacketPlayOutEntityHeadRotation[entity=" + entityId + ", yaw=" + yaw + "]";
    }
}
