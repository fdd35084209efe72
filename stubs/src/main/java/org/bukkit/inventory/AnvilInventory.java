// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {

    String getRenameText();

    int getRepairCost();

    void setRepairCost(int levels);
}
