// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

import java.util.Collection;

public class AttributeMapBase {
	public Collection<AttributeInstance> a() { return null; }
	public AttributeInstance a(String p0) { return null; }
}
