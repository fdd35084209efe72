/*
 * Vetoes some game mode changes for bedwars players. With anticheat on, it cancels a switch to
 * creative for anyone playing an arena. With spectating on, it keeps spectators out of other modes
 * unless they are being kicked or their arena's end lobby sends players back to the lobby.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;

public class GameModeChangeListener implements Listener {

	/**
	 * With ignoreCancelled set, changes that another listener already cancelled never reach this
	 * handler.
	 */
	@EventHandler(ignoreCancelled = true)
	public void onGameModeChange(final PlayerGameModeChangeEvent event) {
		final GameMode newGameMode = event.getNewGameMode();
		final Player player = event.getPlayer();

		if (Config2.anticheat_enabled && newGameMode == GameMode.CREATIVE && ServiceRegistry.arenaManager.isPlaying(player)) {
			event.setCancelled(true);
			return;
		}

		if (Config2.spectating && newGameMode != GameMode.SPECTATOR) {
			final PlayerSession session = SpectatorManager.getSpectator(player);

			if (session != null && !session.isProcessingKick()) {
				if (Config2.endlobby_tptolobby && session.getArena().getStatus() == ArenaStatus.END_LOBBY)
					return;

				event.setCancelled(true);
			}
		}
	}

}
