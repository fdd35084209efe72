// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

import java.util.stream.Stream;

public class PlayerChunkMap extends IChunkLoader {
	public Stream<EntityPlayer> a(ChunkCoordIntPair p0, boolean p1) { return null; }
}
