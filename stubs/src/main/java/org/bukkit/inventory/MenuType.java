// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.inventory;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.HumanEntity;

public interface MenuType extends Keyed {

    MenuType ANVIL = standin.server.world.StandInMenuType.of("anvil");
    MenuType GENERIC_9X3 = standin.server.world.StandInMenuType.of("generic_9x3");
    MenuType GENERIC_9X6 = standin.server.world.StandInMenuType.of("generic_9x6");
    MenuType MERCHANT = standin.server.world.StandInMenuType.of("merchant");

    InventoryView create(HumanEntity player, String title);

    @Override
    NamespacedKey getKey();
}
