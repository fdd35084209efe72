// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the pathfinding of a mob.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.EntityInsentient;

public abstract class NavigationAbstract {

    protected final EntityInsentient mob;
    private double targetX, targetY, targetZ, speed;
    private boolean moving;

    protected NavigationAbstract(EntityInsentient mob) {
        this.mob = mob;
    }

    /** Starts moving to the position at that speed. */
    public boolean a(double x, double y, double z, double speed) {
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speed = speed;
        this.moving = true;
        // True even where the server finds no path and returns false.
        return true;
    }

    /** Stops moving. */
    public void n() {
        moving = false;
    }

    public boolean isMoving() {
        return moving;
    }

    @Override
    public String toString() {
        return moving ? "moving to " + targetX + "," + targetY + "," + targetZ + " at " + speed : "idle";
    }
}
