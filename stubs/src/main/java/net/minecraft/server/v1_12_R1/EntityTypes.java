// Stand-in for the Minecraft 1.12.2 server internals (net.minecraft.server.v1_12_R1), compile-only.
package net.minecraft.server.v1_12_R1;

public class EntityTypes {
	/**
	 * Always null here; the real factory builds the entity for a known key.
	 */
	public static Entity a(MinecraftKey p0, World p1) { return null; }
}
