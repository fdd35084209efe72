// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event.player;

import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

public class PlayerPickupArrowEvent extends PlayerPickupItemEvent {

    private final AbstractArrow arrow;

    public PlayerPickupArrowEvent(Player player, Item item, AbstractArrow arrow) {
        super(player, item, 0);
        this.arrow = arrow;
    }

    public Arrow getArrow() {
        return (Arrow) arrow;
    }
}
