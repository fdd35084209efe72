// Stand-in for the Minecraft 1.16.3 CraftBukkit internals (org.bukkit.craftbukkit.v1_16_R2), compile-only.
package org.bukkit.craftbukkit.v1_16_R2.inventory;

import net.minecraft.server.v1_16_R2.ItemStack;

/**
 * Each method returns null here; CraftBukkit returns converted stacks.
 */
public abstract class CraftItemStack extends org.bukkit.inventory.ItemStack {
	public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack p0) { return null; }
	public static org.bukkit.inventory.ItemStack asBukkitCopy(ItemStack p0) { return null; }
	public static CraftItemStack asCraftMirror(ItemStack p0) { return null; }
}
