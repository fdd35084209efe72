// Stand-in for the Minecraft 1.16.5 server internals (net.minecraft.server.v1_16_R3), compile-only.
package net.minecraft.server.v1_16_R3;

public class NBTTagInt extends NBTBase {
	public int asInt() { return 0; }
	public static NBTTagInt a(int p0) { return null; }
}
