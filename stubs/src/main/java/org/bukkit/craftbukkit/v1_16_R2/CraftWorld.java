// Stand-in for the Minecraft 1.16.3 CraftBukkit internals (org.bukkit.craftbukkit.v1_16_R2), compile-only.
package org.bukkit.craftbukkit.v1_16_R2;

import net.minecraft.server.v1_16_R2.WorldServer;

public abstract class CraftWorld implements org.bukkit.World {
	/**
	 * Gives null in this stub; CraftBukkit returns the world's server handle.
	 */
	public WorldServer getHandle() { return null; }
}
