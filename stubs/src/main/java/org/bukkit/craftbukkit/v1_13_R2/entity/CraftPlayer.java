// Stand-in for the Minecraft 1.13.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_13_R2), compile-only.
package org.bukkit.craftbukkit.v1_13_R2.entity;

import net.minecraft.server.v1_13_R2.EntityPlayer;

public abstract class CraftPlayer extends CraftEntity implements org.bukkit.entity.Player {
	/**
	 * Gives null in this stub; CraftBukkit returns the wrapped server player.
	 */
	public EntityPlayer getHandle() { return null; }
}
