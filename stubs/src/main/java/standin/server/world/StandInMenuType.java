// Stand-in server (no Minecraft server can be had here): a kind of menu; creates the view of a fresh inventory of its kind.
package standin.server.world;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.MenuType;

public class StandInMenuType implements MenuType {

    private final NamespacedKey key;

    private StandInMenuType(NamespacedKey key) {
        this.key = key;
    }

    public static MenuType of(String key) {
        return new StandInMenuType(NamespacedKey.minecraft(key));
    }

    @Override
    public InventoryView create(HumanEntity player, String title) {
        final InventoryType type;
        final int size;
        switch (key.getKey()) {
        case "anvil":
            type = InventoryType.ANVIL;
            size = 3;
            break;
        case "merchant":
            type = InventoryType.MERCHANT;
            size = 3;
            break;
        case "generic_9x6":
            type = InventoryType.CHEST;
            size = 54;
            break;
        // Any other key, hopper or generic_9x1 too, gets a 27-slot chest here, unlike the server,
        // whose view matches its menu type's kind and size.
        default:
            type = InventoryType.CHEST;
            size = 27;
        }
        if (type == InventoryType.ANVIL)
            return new StandInAnvilView(new StandInAnvilInventory(null, title), player, title);
        return new StandInInventoryView(new StandInInventory(null, type, size, title), player.getInventory(), player, title, this);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "MenuType{" + key + "}";
    }
}
