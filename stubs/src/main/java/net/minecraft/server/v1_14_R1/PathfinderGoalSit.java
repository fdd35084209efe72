// Stand-in for the Minecraft 1.14.4 server internals (net.minecraft.server.v1_14_R1), compile-only.
package net.minecraft.server.v1_14_R1;

public class PathfinderGoalSit extends PathfinderGoal {
	public PathfinderGoalSit(EntityTameableAnimal p0) {}
	public boolean a() { return false; }
}
