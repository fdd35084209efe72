/*
 * Bukkit listener that wraps each block explosion in an ExplosionInfo, passes it to
 * ExplosionHandler, then writes the handler's cancel decision back onto the event.
 */
package de.ralvoria.bedwars;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;

public class BlockExplodeHandler implements Listener {

	@EventHandler
	public static void onBlockExplode(BlockExplodeEvent event){

		ExplosionHandler.ExplosionCause type = null;

		// Only an exploding TNT block counts as TNT; any other block type is OTHER.
		if(event.getBlock().getType() == Material.TNT)
			type = ExplosionHandler.ExplosionCause.TNT;
		else
			type = ExplosionHandler.ExplosionCause.OTHER;

		final ExplosionHandler.ExplosionInfo explosionInfo = new ExplosionHandler.ExplosionInfo(
				type,
				event.blockList(), event.getBlock().getLocation(), event.isCancelled(), event.getYield(),
				null

				);

		ExplosionHandler.handleExplosion(explosionInfo);

		// Read after handleExplosion so the handler's cancel value replaces the event's original
		// cancelled state.
		event.setCancelled(explosionInfo.cancel);

	}
}
