package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockIgniteEvent;

/**
 * Fire inside arenas: it may only be lit by a player who plays in that running arena (e.g. with
 * flint and steel) or by the game's own fireballs and explosions; fire never spreads or starts
 * from lava or lightning there.
 */
public class BlockIgniteListener implements Listener {

	@EventHandler(ignoreCancelled = true)
	public void onBlockIgnite(BlockIgniteEvent event){
		final Collection<Arena> arenas = GameAPI.get().getArenaByLocation(event.getBlock().getLocation());

		if(arenas.isEmpty())
			return;

		switch(event.getCause()){
			case FLINT_AND_STEEL:{
				final Player player = event.getPlayer();
				// Without a player, for example lit by a dispenser, there is no arena and the
				// ignite is cancelled.
				final Arena arena = player != null ? GameAPI.get().getArenaByPlayer(player) : null;

				// The player's own arena must be running, must cover the block and must allow
				// building at that spot.
				if(arena == null || arena.getStatus() != ArenaStatus.RUNNING || !arenas.contains(arena)
						|| !arena.canPlaceBlockAt(event.getBlock().getLocation(), null))
					event.setCancelled(true);
			}
			break;

			case FIREBALL:
			case EXPLOSION:
				// Where arenas overlap, every one of them must be running.
				for(Arena arena:arenas){
					if(arena.getStatus() != ArenaStatus.RUNNING){
						event.setCancelled(true);
						return;
					}
				}
				break;

			// Spread, lava, lightning and every other cause are always cancelled.
			default:
				event.setCancelled(true);
				break;
		}
	}
}
