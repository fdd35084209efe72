// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1), compile-only.
package net.minecraft.server.v1_15_R1;

public abstract class NavigationAbstract {
	public void o() {}
	public boolean a(double p0, double p1, double p2, double p3) { return false; }
}
