// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public class PathfinderGoalSelector {
	public void a(PathfinderGoal p0) {}
	public void a(int p0, PathfinderGoal p1) {}
}
