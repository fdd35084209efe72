// Stand-in for the Minecraft 1.13.2 server internals (net.minecraft.server.v1_13_R2), compile-only.
package net.minecraft.server.v1_13_R2;

public class AttributeBase {
	public double a(double p0) { return 0; }
	/**
	 * Null here; the server returns the attribute's registered name.
	 */
	public String getName() { return null; }
}
