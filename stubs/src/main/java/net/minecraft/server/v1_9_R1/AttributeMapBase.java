// Stand-in for the Minecraft 1.9 server internals (net.minecraft.server.v1_9_R1), compile-only.
package net.minecraft.server.v1_9_R1;

import java.util.Collection;

public class AttributeMapBase {
	public Collection<AttributeInstance> a() { return null; }
	public AttributeInstance a(String p0) { return null; }
}
