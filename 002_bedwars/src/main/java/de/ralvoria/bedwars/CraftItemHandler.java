/*
 * Cancels crafting for arena players unless the arena is running and Config2.interacting is on;
 * players in no arena are left alone.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.CraftItemEvent;

public class CraftItemHandler {

    public static void onCraftItem(CraftItemEvent e){
        final Arena2 arena = BedwarsGlobals.getArenaOfPlayer((Player) e.getWhoClicked());

        if(arena == null)
            return;

        // The second clause only adds the running-but-not-interacting case, so the test as a whole
        // means "not (running and interacting)".
        if(arena.getStatus() != ArenaStatus.RUNNING ||
                (!Config2.interacting && arena.getStatus() == ArenaStatus.RUNNING))
            e.setCancelled(true);
    }
}
