// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public class NBTTagFloat extends NBTBase {
	/**
	 * The value is dropped here; the server's tag stores it.
	 */
	public NBTTagFloat(float p0) {}
	public float i() { return 0; }
}
