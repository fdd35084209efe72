// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a goal of a mob.
package net.minecraft.world.entity.ai.goal;

public abstract class PathfinderGoal {

    /** Whether the goal can start. */
    public abstract boolean b();
}
