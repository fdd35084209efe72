// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

public abstract class NavigationAbstract {
	public void o() {}
	/**
	 * Always false here; no path is ever started.
	 */
	public boolean a(double p0, double p1, double p2, double p3) { return false; }
}
