// Stand-in server (no Minecraft server can be had here): an anvil's three slots, with the rename text and cost.
package standin.server.world;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryHolder;

public class StandInAnvilInventory extends StandInInventory implements AnvilInventory {

    private String renameText;
    private int repairCost;

    public StandInAnvilInventory(InventoryHolder holder, String title) {
        super(holder, InventoryType.ANVIL, 3, title);
    }

    public void setRenameText(String renameText) {
        this.renameText = renameText;
    }

    @Override
    public String getRenameText() {
        return renameText;
    }

    @Override
    public int getRepairCost() {
        return repairCost;
    }

    @Override
    public void setRepairCost(int levels) {
        repairCost = levels;
    }
}
