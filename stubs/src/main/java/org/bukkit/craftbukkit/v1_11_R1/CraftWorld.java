// Stand-in for the Minecraft 1.11.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_11_R1), compile-only.
package org.bukkit.craftbukkit.v1_11_R1;

import net.minecraft.server.v1_11_R1.WorldServer;

public abstract class CraftWorld implements org.bukkit.World {
	/**
	 * Gives null in this stub; CraftBukkit returns the world's WorldServer.
	 */
	public WorldServer getHandle() { return null; }
}
