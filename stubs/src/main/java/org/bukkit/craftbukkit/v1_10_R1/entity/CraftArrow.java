// Stand-in for the Minecraft 1.10.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_10_R1), compile-only.
package org.bukkit.craftbukkit.v1_10_R1.entity;

import net.minecraft.server.v1_10_R1.EntityArrow;

public abstract class CraftArrow extends CraftEntity implements org.bukkit.entity.Arrow {
	/**
	 * Gives null in this stub; CraftBukkit returns the wrapped arrow.
	 */
	public EntityArrow getHandle() { return null; }
}
