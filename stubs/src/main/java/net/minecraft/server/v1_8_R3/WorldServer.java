// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public class WorldServer extends World {
	public boolean addEntity(Entity p0) { return false; }
	public int dimension;
	public PlayerChunkMap getPlayerChunkMap() { return null; }
	public Entity a(int p0) { return null; }
}
