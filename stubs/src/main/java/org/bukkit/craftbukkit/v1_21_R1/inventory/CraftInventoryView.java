// Stand-in for CraftBukkit 1.21-1.21.1's internals (org.bukkit.craftbukkit.v1_21_R1; compile only): an inventory view.
package org.bukkit.craftbukkit.v1_21_R1.inventory;

public abstract class CraftInventoryView implements org.bukkit.inventory.InventoryView {
    /**
     * Gives null; CraftBukkit returns the view's top inventory.
     */
    public static <T> T getTopInventory(Object... args) {
        return null;
    }
}
