// Stand-in for the Minecraft 1.10.2 server internals (net.minecraft.server.v1_10_R1), compile-only.
package net.minecraft.server.v1_10_R1;

public class NBTTagDouble extends NBTBase {
	/**
	 * The value is dropped here, while the real tag keeps it.
	 */
	public NBTTagDouble(double p0) {}
	public double h() { return 0; }
}
