// Stand-in for the Minecraft 1.8.8 CraftBukkit internals (org.bukkit.craftbukkit.v1_8_R3), compile-only.
package org.bukkit.craftbukkit.v1_8_R3.entity;

import net.minecraft.server.v1_8_R3.EntityFireball;

public abstract class CraftFireball extends CraftEntity implements org.bukkit.entity.Fireball {
	/**
	 * Always null here; CraftBukkit returns the Minecraft fireball.
	 */
	public EntityFireball getHandle() { return null; }
}
