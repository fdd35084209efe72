// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

public class WorldServer extends World {
	public void chunkCheck(Entity p0) {}
	public boolean addEntity(Entity p0) { return false; }
	public ChunkProviderServer getChunkProvider() { return null; }
	public TickListServer<Block> getBlockTickList() { return null; }
}
