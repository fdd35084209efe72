// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

import java.util.Collection;

public class AttributeMapBase {
	public Collection<AttributeInstance> a() { return null; }
	public AttributeInstance a(String p0) { return null; }
}
