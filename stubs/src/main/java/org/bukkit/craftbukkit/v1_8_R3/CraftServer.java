// Stand-in for the Minecraft 1.8.8 CraftBukkit internals (org.bukkit.craftbukkit.v1_8_R3), compile-only.
package org.bukkit.craftbukkit.v1_8_R3;

import net.minecraft.server.v1_8_R3.PlayerList;

public abstract class CraftServer implements org.bukkit.Server {
	/**
	 * Both give null here; CraftBukkit returns the player list and command map.
	 */
	public PlayerList getHandle() { return null; }
	public org.bukkit.command.SimpleCommandMap getCommandMap() { return null; }
}
