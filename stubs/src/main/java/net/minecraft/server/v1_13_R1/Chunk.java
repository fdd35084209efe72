// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public class Chunk {
	/**
	 * Null here; the server returns the chunk's array of sections.
	 */
	public ChunkSection[] getSections() { return null; }
	public void d(BlockPosition p0) {}
}
