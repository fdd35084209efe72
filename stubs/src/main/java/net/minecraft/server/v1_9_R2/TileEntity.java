// Stand-in for the Minecraft 1.9.4 server internals (net.minecraft.server.v1_9_R2), compile-only.
package net.minecraft.server.v1_9_R2;

public class TileEntity {
	public NBTTagCompound save(NBTTagCompound p0) { return null; }
	public World getWorld() { return null; }
	public void a(NBTTagCompound p0) {}
	public BlockPosition getPosition() { return null; }
	public Block getBlock() { return null; }
}
