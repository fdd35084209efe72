// Stand-in for the Minecraft 1.16.5 CraftBukkit internals (org.bukkit.craftbukkit.v1_16_R3), compile-only.
package org.bukkit.craftbukkit.v1_16_R3;

import net.minecraft.server.v1_16_R3.WorldServer;

public abstract class CraftWorld implements org.bukkit.World {
	/**
	 * Null in this stub; the real world returns its server-side world.
	 */
	public WorldServer getHandle() { return null; }
}
