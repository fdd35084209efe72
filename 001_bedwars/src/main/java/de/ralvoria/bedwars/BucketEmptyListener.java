/*
 * Cancels bucket emptying for a player in a running arena when the target block lies outside the
 * arena or is protected. Players in other arena states or in no arena pass.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBucketEmptyEvent;

public class BucketEmptyListener implements Listener{

	@EventHandler(ignoreCancelled=true)
	public void onBucketEmpty(PlayerBucketEmptyEvent e){
		Player p = e.getPlayer();
		
		Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(p);
		// The liquid lands on the block next to the clicked face, so that neighbour is checked
		// rather than the clicked block.
		Location location = e.getBlockClicked().getRelative(e.getBlockFace()).getLocation();
		
		if(arena != null && arena.getStatus() == ArenaStatus.RUNNING){
			if(!arena.isInside(location) || arena.isProtected(location, true))
				e.setCancelled(true);
		}
	}
}
