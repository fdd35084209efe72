// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1), compile-only.
package net.minecraft.server.v1_15_R1;

public class NBTTagDouble extends NBTBase {
	public double asDouble() { return 0; }
	public static NBTTagDouble a(double p0) { return null; }
}
