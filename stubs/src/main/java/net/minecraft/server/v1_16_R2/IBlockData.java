// Stand-in for the Minecraft 1.16.3 server internals (net.minecraft.server.v1_16_R2), compile-only.
package net.minecraft.server.v1_16_R2;

import java.util.Map;

public class IBlockData {
	/**
	 * Returns null here, not the block.
	 */
	public Block getBlock() { return null; }
	public Map<IBlockState<?>, Comparable<?>> getStateMap() { return null; }
	public <T extends Comparable<T>, V extends T> IBlockData set(IBlockState<T> p0, V p1) { return null; }
}
