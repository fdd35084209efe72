// Stand-in for the Minecraft 1.16.1 server internals (net.minecraft.server.v1_16_R1), compile-only.
package net.minecraft.server.v1_16_R1;

public class TileEntity {
	/**
	 * Returns null here, not the filled tag.
	 */
	public NBTTagCompound save(NBTTagCompound p0) { return null; }
	public void load(IBlockData p0, NBTTagCompound p1) {}
	public IBlockData getBlock() { return null; }
}
