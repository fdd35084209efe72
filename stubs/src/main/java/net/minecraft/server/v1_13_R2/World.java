// Stand-in for the Minecraft 1.13.2 server internals (net.minecraft.server.v1_13_R2), compile-only.
package net.minecraft.server.v1_13_R2;

/**
 * getType returns null here, not the block state.
 */
public abstract class World {
	public TileEntity getTileEntity(BlockPosition p0) { return null; }
	public IBlockData getType(BlockPosition p0) { return null; }
	public Entity getEntity(int p0) { return null; }
	public Chunk getChunkAt(int p0, int p1) { return null; }
	public WorldProvider worldProvider;
	public void entityJoinedWorld(Entity p0, boolean p1) {}
}
