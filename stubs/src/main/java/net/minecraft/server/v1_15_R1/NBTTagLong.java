// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1), compile-only.
package net.minecraft.server.v1_15_R1;

public class NBTTagLong extends NBTBase {
	public long asLong() { return 0; }
	public static NBTTagLong a(long p0) { return null; }
}
