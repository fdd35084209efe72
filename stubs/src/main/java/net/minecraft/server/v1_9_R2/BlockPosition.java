// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

public class BlockPosition {
	public BlockPosition(int p0, int p1, int p2) {}
	public BlockPosition down() { return null; }
	/**
	 * The getters return 0 whatever was passed in, unlike the real position.
	 */
	public int getX() { return 0; }
	public int getY() { return 0; }
	public int getZ() { return 0; }
}
