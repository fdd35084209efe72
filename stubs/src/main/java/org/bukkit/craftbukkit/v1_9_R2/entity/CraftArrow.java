// Stand-in for the Minecraft 1.9.4 CraftBukkit internals (org.bukkit.craftbukkit.v1_9_R2), compile-only.
package org.bukkit.craftbukkit.v1_9_R2.entity;

import net.minecraft.server.v1_9_R2.EntityArrow;

public abstract class CraftArrow extends CraftEntity implements org.bukkit.entity.Arrow {
	public EntityArrow getHandle() { return null; }
}
