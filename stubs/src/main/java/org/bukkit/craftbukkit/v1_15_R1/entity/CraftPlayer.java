// Stand-in for the Minecraft 1.15.2 CraftBukkit internals (org.bukkit.craftbukkit.v1_15_R1), compile-only.
package org.bukkit.craftbukkit.v1_15_R1.entity;

import net.minecraft.server.v1_15_R1.EntityPlayer;

public abstract class CraftPlayer extends CraftEntity implements org.bukkit.entity.Player {
	/**
	 * Gives null in this stub; CraftBukkit returns the wrapped server player.
	 */
	public EntityPlayer getHandle() { return null; }
}
