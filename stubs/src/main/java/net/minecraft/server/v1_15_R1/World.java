// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1), compile-only.
package net.minecraft.server.v1_15_R1;

/**
 * Every getter gives null here, while the real getType never returns null.
 */
public abstract class World {
	public TileEntity getTileEntity(BlockPosition p0) { return null; }
	public IBlockData getType(BlockPosition p0) { return null; }
	public Entity getEntity(int p0) { return null; }
	public void notify(BlockPosition p0, IBlockData p1, IBlockData p2, int p3) {}
	public Chunk getChunkAt(int p0, int p1) { return null; }
	public void removeTileEntity(BlockPosition p0) {}
	public boolean setTypeAndData(BlockPosition p0, IBlockData p1, int p2) { return false; }
	public WorldServer getMinecraftWorld() { return null; }
}
