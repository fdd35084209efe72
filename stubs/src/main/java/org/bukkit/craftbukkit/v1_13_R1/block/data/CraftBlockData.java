// Stand-in for the Minecraft 1.13 CraftBukkit internals (org.bukkit.craftbukkit.v1_13_R1), compile-only.
package org.bukkit.craftbukkit.v1_13_R1.block.data;

import net.minecraft.server.v1_13_R1.IBlockData;

public abstract class CraftBlockData implements org.bukkit.block.data.BlockData {
	/**
	 * Gives null in this stub; CraftBukkit returns the underlying block state.
	 */
	public IBlockData getState() { return null; }
	public abstract org.bukkit.block.data.BlockData clone();
}
