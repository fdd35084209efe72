// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1), compile-only.
package net.minecraft.server.v1_15_R1;

public class PathfinderGoalSelector {
	public void a(PathfinderGoal p0) {}
	public void a(int p0, PathfinderGoal p1) {}
}
