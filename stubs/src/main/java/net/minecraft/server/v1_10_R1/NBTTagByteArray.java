// Stand-in for the Minecraft 1.10.2 server internals (net.minecraft.server.v1_10_R1), compile-only.
package net.minecraft.server.v1_10_R1;

public class NBTTagByteArray extends NBTBase {
	/**
	 * The array is dropped here, while the real tag keeps it.
	 */
	public NBTTagByteArray(byte[] p0) {}
	public byte[] c() { return null; }
}
