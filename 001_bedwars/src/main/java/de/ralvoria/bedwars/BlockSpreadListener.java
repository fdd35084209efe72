package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockSpreadEvent;

/**
 * Keeps blocks from spreading inside arenas (grass, mycelium, vines, mushrooms, fire...), unless
 * block-spreading-enabled permits it.
 */
public class BlockSpreadListener implements Listener {

	@EventHandler(ignoreCancelled = true)
	public void onBlockSpread(BlockSpreadEvent event){
		if(Config2.block_spreading_enabled)
			return;

		if(!GameAPI.get().getArenaByLocation(event.getBlock().getLocation()).isEmpty())
			event.setCancelled(true);
	}
}
