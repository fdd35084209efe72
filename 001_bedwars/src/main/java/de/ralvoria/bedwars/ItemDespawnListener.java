package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemDespawnEvent;

/**
 * Items lying in a running arena (e.g. what the spawners dropped) stay until someone picks them up.
 */
public class ItemDespawnListener implements Listener {

	@EventHandler(ignoreCancelled = true)
	public void onItemDespawn(ItemDespawnEvent event){
		// A location may lie in several arenas. The despawn is cancelled if any of them is
		// running, otherwise the item despawns as usual.
		for(Arena arena:GameAPI.get().getArenaByLocation(event.getLocation())){
			if(arena.getStatus() == ArenaStatus.RUNNING){
				event.setCancelled(true);
				return;
			}
		}
	}
}
