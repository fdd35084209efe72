package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.LeavesDecayEvent;

/**
 * Smaller world changes that would damage an arena's map: leaves don't decay there
 * (prevent-leaves-decay) and fire doesn't burn its blocks away.
 */
public class MiscEventListener implements Listener {

	@EventHandler(ignoreCancelled = true)
	public void onLeavesDecay(LeavesDecayEvent event){
		// Leaf decay is blocked only when configured, while burning is always blocked inside an
		// arena.
		if(Config2.prevent_leaves_decay && isInArena(event.getBlock().getLocation()))
			event.setCancelled(true);
	}

	@EventHandler(ignoreCancelled = true)
	public void onBlockBurn(BlockBurnEvent event){
		if(isInArena(event.getBlock().getLocation()))
			event.setCancelled(true);
	}

	private static boolean isInArena(Location location){
		// A location counts as soon as at least one arena contains it.
		return !GameAPI.get().getArenaByLocation(location).isEmpty();
	}
}
