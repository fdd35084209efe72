/*
 * Blocks bed use for any player in an arena unless that arena is running and Config2.interacting
 * is on. Players outside every arena are never affected.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;

public class BedEnterListener implements Listener {

	@EventHandler(ignoreCancelled=true)
	public void onBedEnter(PlayerBedEnterEvent e){
		Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(e.getPlayer());
		if(arena == null)return;
		
		if(arena.getStatus() != ArenaStatus.RUNNING || !Config2.interacting)
			e.setCancelled(true);
	}
}
