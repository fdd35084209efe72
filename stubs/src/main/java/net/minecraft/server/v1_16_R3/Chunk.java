// Stand-in for the Minecraft 1.16.5 server internals (net.minecraft.server.v1_16_R3), compile-only.
package net.minecraft.server.v1_16_R3;

public class Chunk {
	public IBlockData setType(BlockPosition p0, IBlockData p1, boolean p2) { return null; }
	public ChunkSection[] getSections() { return null; }
}
