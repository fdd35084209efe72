// Stand-in for the Minecraft 1.12.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_12_R1), compile-only.
package org.bukkit.craftbukkit.v1_12_R1;

import net.minecraft.server.v1_12_R1.PlayerList;

public abstract class CraftServer implements org.bukkit.Server {
	/**
	 * Both return null in this stub; CraftBukkit returns the live player list and command map.
	 */
	public PlayerList getHandle() { return null; }
	public org.bukkit.command.SimpleCommandMap getCommandMap() { return null; }
}
