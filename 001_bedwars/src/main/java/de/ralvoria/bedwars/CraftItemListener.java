/*
 * Stops players in an arena from crafting, except while their arena runs with Config2.interacting
 * enabled. Players in no arena may craft freely.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;

public class CraftItemListener implements Listener{

	@EventHandler
	public void onCraftItem(CraftItemEvent e){
		Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer((Player) e.getWhoClicked());
		// Net effect: cancel when the arena is not running, or when it is running with interacting
		// off.
		if(arena != null && (arena.getStatus() != ArenaStatus.RUNNING ||
				(!Config2.interacting && arena.getStatus() == ArenaStatus.RUNNING)))
			e.setCancelled(true);
	}
}
