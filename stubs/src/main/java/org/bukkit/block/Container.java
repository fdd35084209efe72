// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder {

    @Override
    Inventory getInventory();

    Inventory getSnapshotInventory();

    String getCustomName();

    void setCustomName(String name);
}
