// Stand-in for CraftBukkit 1.21.5's internals (org.bukkit.craftbukkit.v1_21_R4; compile only): an item stack.
package org.bukkit.craftbukkit.v1_21_R4.inventory;

/**
 * Every method gives null here; CraftBukkit's convert the stack.
 */
public abstract class CraftItemStack extends org.bukkit.inventory.ItemStack {
    public static net.minecraft.world.item.ItemStack asNMSCopy(org.bukkit.inventory.ItemStack stack) {
        return null;
    }

    public static CraftItemStack asCraftMirror(net.minecraft.world.item.ItemStack stack) {
        return null;
    }

    public static org.bukkit.inventory.ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack stack) {
        return null;
    }
}
