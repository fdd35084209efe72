// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

public class AttributeBase {
	public double a(double p0) { return 0; }
	public String getName() { return null; }
}
