// Stand-in for the Minecraft 1.16.1 CraftBukkit internals (org.bukkit.craftbukkit.v1_16_R1), compile-only.
package org.bukkit.craftbukkit.v1_16_R1;

import net.minecraft.server.v1_16_R1.PlayerList;

/**
 * Each method returns null here; CraftBukkit returns real server objects.
 */
public abstract class CraftServer implements org.bukkit.Server {
	public PlayerList getHandle() { return null; }
	public org.bukkit.command.SimpleCommandMap getCommandMap() { return null; }
	public org.bukkit.block.data.BlockData createBlockData(String p0) { return null; }
	public org.bukkit.block.data.BlockData createBlockData(org.bukkit.Material p0) { return null; }
	public org.bukkit.block.data.BlockData createBlockData(org.bukkit.Material p0, String p1) { return null; }
}
