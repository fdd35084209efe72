// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

public class TileEntity {
	/**
	 * Null here; the real method fills and returns the compound.
	 */
	public NBTTagCompound save(NBTTagCompound p0) { return null; }
	public World getWorld() { return null; }
	public void a(NBTTagCompound p0) {}
}
