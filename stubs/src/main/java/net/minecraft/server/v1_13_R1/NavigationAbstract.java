// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public abstract class NavigationAbstract {
	public PathEntity a(double p0, double p1, double p2) { return null; }
	public boolean a(PathEntity p0, double p1) { return false; }
}
