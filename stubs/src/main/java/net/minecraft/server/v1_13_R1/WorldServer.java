// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public class WorldServer extends World {
	/**
	 * Always false here; the server returns true once the entity is added.
	 */
	public boolean addEntity(Entity p0) { return false; }
	public DimensionManager dimension;
	public PlayerChunkMap getPlayerChunkMap() { return null; }
	public TickListServer<Block> w() { return null; }
}
