// Stand-in for the Minecraft 1.14.4 server internals (net.minecraft.server.v1_14_R1), compile-only.
package net.minecraft.server.v1_14_R1;

public class NBTTagByteArray extends NBTBase {
	public NBTTagByteArray(byte[] p0) {}
	/**
	 * Null here, not the bytes given to the constructor.
	 */
	public byte[] getBytes() { return null; }
}
