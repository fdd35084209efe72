// Stand-in for the Minecraft 1.13 server internals (net.minecraft.server.v1_13_R1), compile-only.
package net.minecraft.server.v1_13_R1;

public class TileEntity {
	/**
	 * Null here; the server fills and returns the given tag.
	 */
	public NBTTagCompound save(NBTTagCompound p0) { return null; }
	public void load(NBTTagCompound p0) {}
	public World getWorld() { return null; }
}
