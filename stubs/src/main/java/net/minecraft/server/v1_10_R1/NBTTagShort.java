// Stand-in for the Minecraft 1.10.2 server internals (net.minecraft.server.v1_10_R1), compile-only.
package net.minecraft.server.v1_10_R1;

public class NBTTagShort extends NBTBase {
	/**
	 * The value is dropped here, while the real tag keeps it.
	 */
	public NBTTagShort(short p0) {}
	public short f() { return 0; }
}
