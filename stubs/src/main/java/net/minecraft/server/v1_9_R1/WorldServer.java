// Stand-in for the Minecraft 1.9 server internals (net.minecraft.server.v1_9_R1), compile-only.
package net.minecraft.server.v1_9_R1;

public class WorldServer extends World {
	public boolean addEntity(Entity p0) { return false; }
	public int dimension;
	public PlayerChunkMap getPlayerChunkMap() { return null; }
}
