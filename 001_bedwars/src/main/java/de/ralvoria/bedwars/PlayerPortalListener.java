/*
 * Cancels portal use for anyone playing in an arena or spectating one, so such players are never
 * moved through a portal.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;

public class PlayerPortalListener implements Listener {

	@EventHandler(ignoreCancelled = true)
	public void onPlayerPortal(PlayerPortalEvent e){
		final Player p = e.getPlayer();

		if (ServiceRegistry.arenaManager.isPlaying(p) || SpectatorManager.isSpectating(p)) e.setCancelled(true);
	}
	
}
