// Stand-in for the Minecraft 1.16.5 server internals (net.minecraft.server.v1_16_R3), compile-only.
package net.minecraft.server.v1_16_R3;

public class BlockPosition {
	public BlockPosition(int p0, int p1, int p2) {}
	public BlockPosition(double p0, double p1, double p2) {}
	/**
	 * Always 0 in this stub, whatever the constructor got; the server returns the stored
	 * coordinate.
	 */
	public int getX() { return 0; }
	public int getY() { return 0; }
	public int getZ() { return 0; }
}
