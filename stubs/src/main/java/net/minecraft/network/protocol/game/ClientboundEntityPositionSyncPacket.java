// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packet that sets an entity's position.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.PositionMoveRotation;

public class ClientboundEntityPositionSyncPacket implements Packet<Object> {

    public final int entityId;
    public final PositionMoveRotation values;
    public final boolean onGround;

    public ClientboundEntityPositionSyncPacket(int entityId, PositionMoveRotation values, boolean onGround) {
        this.entityId = entityId;
        this.values = values;
        this.onGround = onGround;
    }

    @Override
    public String toString() {
        return "ClientboundEntityPositionSyncPacket[entity=" + entityId + ", " + values + ", onGround=" + onGround + "]";
    }
}
