// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

public class EntityTypes {
	/**
	 * Null for every name here; the real method builds an entity for a known name.
	 */
	public static Entity createEntityByName(String p0, World p1) { return null; }
}
