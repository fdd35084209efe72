package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareItemCraftEvent;

/**
 * Shows no crafting result to players in an arena, unless it is running and interacting is
 * enabled (the same rule CraftItemListener applies when the result is taken).
 */
public class PrepareItemCraftListener implements Listener {

	@EventHandler
	public void onPrepareItemCraft(PrepareItemCraftEvent event){
		for(HumanEntity viewer:event.getViewers()){
			if(!(viewer instanceof Player))
				continue;

			final Arena arena = GameAPI.get().getArenaByPlayer((Player) viewer);

			// One viewer in a stopped arena, or in any arena while interacting is off, clears the
			// result for every viewer. Players outside arenas never clear it.
			if(arena != null && (arena.getStatus() != ArenaStatus.RUNNING || !Config2.interacting)){
				event.getInventory().setResult(null);
				return;
			}
		}
	}
}
