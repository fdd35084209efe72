package de.ralvoria.bedwars;

import org.bukkit.Material;
import org.bukkit.event.block.BlockExplodeEvent;

public class ExplosionHandler{

	public static void onBlockExplode(BlockExplodeEvent event){

		Explosions.ExplosionType type = null;

		// Any exploding block other than TNT is treated as OTHER.
		if(event.getBlock().getType() == Material.TNT)
			type = Explosions.ExplosionType.TNT;
		else
			type = Explosions.ExplosionType.OTHER;

		final Explosions.ExplosionEvent explEvent = new Explosions.ExplosionEvent(
				type,
				event.blockList(), event.getBlock().getLocation(), event.isCancelled(), event.getYield(),
				null

				);

		Explosions.handle(explEvent);

		// Only the cancel flag is copied back; any change handle makes to the yield is not written
		// back to the Bukkit event.
		event.setCancelled(explEvent.cancel);

	}
}
