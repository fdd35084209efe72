// Stand-in for the Minecraft 1.12.2 server internals (net.minecraft.server.v1_12_R1), compile-only.
package net.minecraft.server.v1_12_R1;

public abstract class World {
	public TileEntity getTileEntity(BlockPosition p0) { return null; }
	/**
	 * Always null here; the server looks the entity up by id.
	 */
	public Entity getEntity(int p0) { return null; }
	public Chunk getChunkAt(int p0, int p1) { return null; }
	public void entityJoinedWorld(Entity p0, boolean p1) {}
}
