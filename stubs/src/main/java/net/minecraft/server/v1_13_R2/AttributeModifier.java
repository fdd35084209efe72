// Stand-in for the Minecraft 1.13.2 server internals (net.minecraft.server.v1_13_R2), compile-only.
package net.minecraft.server.v1_13_R2;

import java.util.UUID;

public class AttributeModifier {
	/**
	 * Arguments are dropped here; the server's modifier keeps them.
	 */
	public AttributeModifier(UUID p0, String p1, double p2, int p3) {}
	public UUID a() { return null; }
	public String b() { return null; }
	public int c() { return 0; }
	public double d() { return 0; }
}
