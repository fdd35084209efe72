// Stand-in for the Minecraft 1.8.8 CraftBukkit internals (org.bukkit.craftbukkit.v1_8_R3), compile-only.
package org.bukkit.craftbukkit.v1_8_R3;

import net.minecraft.server.v1_8_R3.WorldServer;

public abstract class CraftWorld implements org.bukkit.World {
	/**
	 * Always null here; CraftBukkit returns the Minecraft world.
	 */
	public WorldServer getHandle() { return null; }
}
