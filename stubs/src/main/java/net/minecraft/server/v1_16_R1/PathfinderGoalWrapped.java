// Stand-in for the Minecraft 1.16.1 server internals (net.minecraft.server.v1_16_R1), compile-only.
package net.minecraft.server.v1_16_R1;

public class PathfinderGoalWrapped extends PathfinderGoal {
	public PathfinderGoalWrapped(int p0, PathfinderGoal p1) {}
	/**
	 * Returns null here, not the wrapped goal.
	 */
	public PathfinderGoal j() { return null; }
	public int h() { return 0; }
}
