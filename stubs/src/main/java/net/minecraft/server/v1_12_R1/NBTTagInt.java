// Stand-in for the Minecraft 1.12.2 server internals (net.minecraft.server.v1_12_R1), compile-only.
package net.minecraft.server.v1_12_R1;

public class NBTTagInt extends NBTBase {
	public NBTTagInt(int p0) {}
	public int e() { return 0; }
}
