// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public class EntityTypes <T extends Entity> {
	public static Entity a(World p0, MinecraftKey p1) { return null; }
}
