// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet that shows an entity being hurt.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundHurtAnimationPacket implements Packet<Object> {

    public final int entityId;
    public final float yaw;

    public ClientboundHurtAnimationPacket(int entityId, float yaw) {
        this.entityId = entityId;
        this.yaw = yaw;
    }

    @Override
    public String toString() {
        return "ClientboundHurtAnimationPacket[entity=" + entityId + ", yaw=" + yaw + "]";
    }
}
