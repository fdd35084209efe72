// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public class NBTTagByte extends NBTBase {
	public byte f() { return 0; }
	public NBTTagByte(byte p0) {}
}
