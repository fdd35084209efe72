// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public class ChunkSection {
	public ChunkSection(int p0, boolean p1) {}
	/**
	 * Does nothing here; the server stores the state at that spot.
	 */
	public void setType(int p0, int p1, int p2, IBlockData p3) {}
	public boolean a() { return false; }
}
