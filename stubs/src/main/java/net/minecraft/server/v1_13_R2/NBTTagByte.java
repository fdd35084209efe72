// Stand-in for the Minecraft 1.13.2 server internals (net.minecraft.server.v1_13_R2), compile-only.
package net.minecraft.server.v1_13_R2;

public class NBTTagByte extends NBTBase {
	public byte asByte() { return 0; }
	public NBTTagByte(byte p0) {}
}
