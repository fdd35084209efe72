// Stand-in for the Minecraft 1.14.4 server internals (net.minecraft.server.v1_14_R1), compile-only.
package net.minecraft.server.v1_14_R1;

public class Block {
	public IBlockData getBlockData() { return null; }
	public BlockStateList<Block, IBlockData> getStates() { return null; }
}
