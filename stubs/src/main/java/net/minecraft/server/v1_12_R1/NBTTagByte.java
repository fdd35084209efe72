// Stand-in for the Minecraft 1.12.2 server internals (net.minecraft.server.v1_12_R1), compile-only.
package net.minecraft.server.v1_12_R1;

public class NBTTagByte extends NBTBase {
	public byte g() { return 0; }
	/**
	 * The value is dropped here; the real tag keeps it.
	 */
	public NBTTagByte(byte p0) {}
}
