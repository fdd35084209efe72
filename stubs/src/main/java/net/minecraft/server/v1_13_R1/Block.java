// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public class Block {
	/**
	 * Null here; the server returns the block's default state.
	 */
	public IBlockData getBlockData() { return null; }
	public BlockStateList<Block, IBlockData> getStates() { return null; }
	public String m() { return null; }
	public static final RegistryMaterials<MinecraftKey, Block> REGISTRY = null;
}
