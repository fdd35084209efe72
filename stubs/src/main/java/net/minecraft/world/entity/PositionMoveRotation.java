// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a position, movement and rotation.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3D;

/**
 * No value equality here, unlike the server's record.
 */
public class PositionMoveRotation {

    public final Vec3D position;
    public final Vec3D deltaMovement;
    public final float yaw;
    public final float pitch;

    public PositionMoveRotation(Vec3D position, Vec3D deltaMovement, float yaw, float pitch) {
        this.position = position;
        this.deltaMovement = deltaMovement;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public String toString() {
        return "position=" + position + ", movement=" + deltaMovement + ", yaw=" + yaw + ", pitch=" + pitch;
    }
}
