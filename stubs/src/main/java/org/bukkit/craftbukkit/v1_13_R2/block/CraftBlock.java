// Stand-in for the Minecraft 1.13.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_13_R2), compile-only.
package org.bukkit.craftbukkit.v1_13_R2.block;

public abstract class CraftBlock implements org.bukkit.block.Block {
	/**
	 * Reads give null and writes are ignored in this stub; CraftBukkit reads and changes the
	 * block.
	 */
	public org.bukkit.block.data.BlockData getBlockData() { return null; }
	public void setBlockData(org.bukkit.block.data.BlockData p0, boolean p1) {}
}
