// Stand-in for the Minecraft 1.16.5 CraftBukkit internals (org.bukkit.craftbukkit.v1_16_R3), compile-only.
package org.bukkit.craftbukkit.v1_16_R3.block.data;

import net.minecraft.server.v1_16_R3.IBlockData;

public abstract class CraftBlockData implements org.bukkit.block.data.BlockData {
	/**
	 * Null in this stub; the real method returns the wrapped block state.
	 */
	public IBlockData getState() { return null; }
	public abstract org.bukkit.block.data.BlockData clone();
}
