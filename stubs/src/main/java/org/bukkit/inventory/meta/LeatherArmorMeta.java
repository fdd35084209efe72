// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {

    Color getColor();

    void setColor(Color color);

    @Override
    LeatherArmorMeta clone();
}
