package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFormEvent;

/**
 * Keeps blocks from forming on their own inside arenas (snow, ice, concrete, obsidian...),
 * unless block-forming-enabled permits it.
 */
public class BlockFormListener implements Listener {

	@EventHandler(ignoreCancelled = true)
	public void onBlockForm(BlockFormEvent event){
		if(Config2.block_forming_enabled)
			return;

		// Any arena covering the block stops forming there, whatever its status.
		if(!GameAPI.get().getArenaByLocation(event.getBlock().getLocation()).isEmpty())
			event.setCancelled(true);
	}
}
