// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

import java.util.Collection;

/**
 * Every default returns null or zero here, unlike the server's working attribute instances.
 */
public interface AttributeInstance {
	default AttributeBase getAttribute() { return null; }
	default double b() { return 0; }
	default Collection<AttributeModifier> c() { return null; }
	default void c(AttributeModifier p0) {}
	default void b(AttributeModifier p0) {}
	default void setValue(double p0) {}
	default double getValue() { return 0; }
}
