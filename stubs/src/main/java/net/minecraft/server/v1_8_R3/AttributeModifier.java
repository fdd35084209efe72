// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

import java.util.UUID;

public class AttributeModifier {
	public AttributeModifier(UUID p0, String p1, double p2, int p3) {}
	public UUID a() { return null; }
	public String b() { return null; }
	public int c() { return 0; }
	public double d() { return 0; }
}
