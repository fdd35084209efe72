// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.inventory.view;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {

    @Override
    AnvilInventory getTopInventory();

    String getRenameText();

    int getRepairCost();

    void setRepairCost(int cost);
}
