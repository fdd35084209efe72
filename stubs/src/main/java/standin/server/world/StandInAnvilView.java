// Stand-in server (no Minecraft server can be had here): the view of an anvil: its three slots over the player's inventory.
package standin.server.world;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.MenuType;
import org.bukkit.inventory.view.AnvilView;

public class StandInAnvilView extends StandInInventoryView implements AnvilView {

    private final StandInAnvilInventory anvil;

    public StandInAnvilView(StandInAnvilInventory anvil, HumanEntity player, String title) {
        super(anvil, player.getInventory(), player, title, MenuType.ANVIL);
        this.anvil = anvil;
    }

    @Override
    public AnvilInventory getTopInventory() {
        return anvil;
    }

    @Override
    public String getRenameText() {
        return anvil.getRenameText();
    }

    @Override
    public int getRepairCost() {
        return anvil.getRepairCost();
    }

    @Override
    public void setRepairCost(int cost) {
        anvil.setRepairCost(cost);
    }
}
