// Stand-in for the Minecraft 1.15.2 server internals (net.minecraft.server.v1_15_R1), compile-only.
package net.minecraft.server.v1_15_R1;

public class TileEntityLootable extends TileEntity {
	public void startOpen(EntityHuman p0) {}
	public void closeContainer(EntityHuman p0) {}
}
