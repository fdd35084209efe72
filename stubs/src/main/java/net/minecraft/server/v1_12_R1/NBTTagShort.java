// Stand-in for the Minecraft 1.12.2 server internals (net.minecraft.server.v1_12_R1), compile-only.
package net.minecraft.server.v1_12_R1;

public class NBTTagShort extends NBTBase {
	public NBTTagShort(short p0) {}
	public short f() { return 0; }
}
