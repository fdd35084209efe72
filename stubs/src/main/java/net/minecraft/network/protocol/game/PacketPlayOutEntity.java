// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the packets that move an entity relative to where it is.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public abstract class PacketPlayOutEntity implements Packet<Object> {

    public final int entityId;
    public final short dx, dy, dz;
    public final byte yaw, pitch;
    public final boolean onGround;

    protected PacketPlayOutEntity(int entityId, short dx, short dy, short dz, byte yaw, byte pitch, boolean onGround) {
        this.entityId = entityId;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[entity=" + entityId + ", delta=" + dx + "," + dy + "," + dz + ", yaw=" + yaw + ", pitch=" + pitch + "]";
    }

    /** Moves and turns the entity. */
    public static class PacketPlayOutRelEntityMoveLook extends PacketPlayOutEntity {

        public PacketPlayOutRelEntityMoveLook(int entityId, short dx, short dy, short dz, byte yaw, byte pitch, boolean onGround) {
            super(entityId, dx, dy, dz, yaw, pitch, onGround);
        }
    }
}
