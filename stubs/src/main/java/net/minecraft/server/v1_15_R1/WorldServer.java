// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1), compile-only.
package net.minecraft.server.v1_15_R1;

/**
 * addEntity is always false here, whereas the real one adds the entity.
 */
public class WorldServer extends World {
	public void chunkCheck(Entity p0) {}
	public boolean addEntity(Entity p0) { return false; }
	public ChunkProviderServer getChunkProvider() { return null; }
	public TickListServer<Block> getBlockTickList() { return null; }
	public WorldProvider getWorldProvider() { return null; }
}
