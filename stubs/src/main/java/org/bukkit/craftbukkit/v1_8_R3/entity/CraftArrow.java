// Stand-in for the Minecraft 1.8.8 CraftBukkit internals (org.bukkit.craftbukkit.v1_8_R3), compile-only.
package org.bukkit.craftbukkit.v1_8_R3.entity;

import net.minecraft.server.v1_8_R3.EntityArrow;

public abstract class CraftArrow extends CraftEntity implements org.bukkit.entity.Arrow {
	/**
	 * Always null here; CraftBukkit returns the Minecraft arrow.
	 */
	public EntityArrow getHandle() { return null; }
}
