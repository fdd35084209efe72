// Stand-in for the Minecraft 1.10.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_10_R1), compile-only.
package org.bukkit.craftbukkit.v1_10_R1.entity;

import net.minecraft.server.v1_10_R1.Entity;

public abstract class CraftEntity implements org.bukkit.entity.Entity {
	/**
	 * Gives null in this stub; CraftBukkit returns the wrapped entity.
	 */
	public Entity getHandle() { return null; }
}
