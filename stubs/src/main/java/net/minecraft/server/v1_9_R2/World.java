// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

public abstract class World {
	/**
	 * Always null here; the game returns that position's tile entity.
	 */
	public TileEntity getTileEntity(BlockPosition p0) { return null; }
	public Entity getEntity(int p0) { return null; }
	public Chunk getChunkAt(int p0, int p1) { return null; }
	public void playBlockAction(BlockPosition p0, Block p1, int p2, int p3) {}
	public void applyPhysics(BlockPosition p0, Block p1) {}
}
