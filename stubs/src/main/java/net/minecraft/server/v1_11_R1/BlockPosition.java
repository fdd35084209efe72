// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

public class BlockPosition {
	/**
	 * The coordinates are dropped here, so the getters always give 0.
	 */
	public BlockPosition(int p0, int p1, int p2) {}
	public int getX() { return 0; }
	public int getY() { return 0; }
	public int getZ() { return 0; }
}
