// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {

    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    int getPickupDelay();

    void setPickupDelay(int delay);

    void setUnlimitedLifetime(boolean unlimited);

    boolean isUnlimitedLifetime();

    void setOwner(UUID owner);

    UUID getOwner();
}
