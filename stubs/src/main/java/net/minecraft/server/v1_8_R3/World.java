// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public abstract class World {
	/**
	 * Always null here, even where a tile entity exists.
	 */
	public TileEntity getTileEntity(BlockPosition p0) { return null; }
	public Chunk getChunkAt(int p0, int p1) { return null; }
	public void makeSound(double p0, double p1, double p2, String p3, float p4, float p5) {}
	public void playBlockAction(BlockPosition p0, Block p1, int p2, int p3) {}
	public void applyPhysics(BlockPosition p0, Block p1) {}
}
