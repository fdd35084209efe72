// Stand-in for the Minecraft 1.15.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_15_R1), compile-only.
package org.bukkit.craftbukkit.v1_15_R1.entity;

import net.minecraft.server.v1_15_R1.EntityFireball;

public abstract class CraftFireball extends CraftEntity implements org.bukkit.entity.Fireball {
	/**
	 * Gives null in this stub; CraftBukkit returns the wrapped fireball entity.
	 */
	public EntityFireball getHandle() { return null; }
}
