// Stand-in for the Minecraft 1.16.1 server internals (net.minecraft.server.v1_16_R1), compile-only.
package net.minecraft.server.v1_16_R1;

import java.util.stream.Stream;

public class PlayerChunkMap extends IChunkLoader {
	/**
	 * Returns null here, not a player stream.
	 */
	public Stream<EntityPlayer> a(ChunkCoordIntPair p0, boolean p1) { return null; }
}
