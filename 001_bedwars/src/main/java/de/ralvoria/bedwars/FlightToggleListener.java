/*
 * While anticheat is enabled, revokes flight permission for arena players who toggle flight.
 * Spectators are exempt only when spectating is enabled.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleFlightEvent;

public class FlightToggleListener implements Listener {

	@EventHandler
	public void onToggleFlight(final PlayerToggleFlightEvent e) {
		if (!Config2.anticheat_enabled)
			return;
		
		final Player p = e.getPlayer();
		
		final boolean isPlaying = ServiceRegistry.arenaManager.isPlaying(p);
		final boolean isSpectating = (Config2.spectating && SpectatorManager.isSpectating(p));
		
		if (isPlaying && !isSpectating) {
			// The toggle event itself is not cancelled; the handler only sets allowFlight to
			// false, and does so only in this branch.
			e.getPlayer().setAllowFlight(false);
			return;
		}
	}
	
}
