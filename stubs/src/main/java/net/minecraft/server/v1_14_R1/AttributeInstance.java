// Stand-in for the Minecraft 1.14.4 server internals (net.minecraft.server.v1_14_R1), compile-only.
package net.minecraft.server.v1_14_R1;

import java.util.Collection;

public interface AttributeInstance {
	default AttributeBase getAttribute() { return null; }
	default double getBaseValue() { return 0; }
	default Collection<AttributeModifier> getModifiers() { return null; }
	default double getValue() { return 0; }
}
