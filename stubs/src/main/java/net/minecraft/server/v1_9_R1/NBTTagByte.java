// Stand-in for the Minecraft 1.9 server internals (net.minecraft.server.v1_9_R1), compile-only.
package net.minecraft.server.v1_9_R1;

public class NBTTagByte extends NBTBase {
	public byte f() { return 0; }
	public NBTTagByte(byte p0) {}
}
