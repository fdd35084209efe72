// Stand-in for the Minecraft 1.16.5 CraftBukkit internals (org.bukkit.craftbukkit.v1_16_R3), compile-only.
package org.bukkit.craftbukkit.v1_16_R3.entity;

import net.minecraft.server.v1_16_R3.Entity;

public abstract class CraftEntity implements org.bukkit.entity.Entity {
	/**
	 * Null in this stub; the real method returns the underlying server entity.
	 */
	public Entity getHandle() { return null; }
}
