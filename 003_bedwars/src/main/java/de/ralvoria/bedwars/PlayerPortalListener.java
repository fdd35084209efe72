/*
 * Cancels portal use for any player who is in an arena or spectating one.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.util.BedwarsUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerPortalEvent;

public class PlayerPortalListener {
	
	public static void onPlayerPortal(PlayerPortalEvent e){
		Player p = e.getPlayer();
		if(BedwarsUtil.getPlayerArena(p) != null || ArenaPlayers.spectators.containsKey(p))
			e.setCancelled(true);
	}
}
