/*
 * Cancels hand swaps for players whose arena is in a lobby status; players outside arenas, or in
 * arenas past the lobby, are unaffected.
 */
package de.ralvoria.bedwars;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

public class SwapHandItemsListener implements Listener {

	@EventHandler(ignoreCancelled = true)
	public void onSwapHandItems(PlayerSwapHandItemsEvent e) {
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(e.getPlayer());

		if (arena == null || !arena.getStatus().isLobby())
			return;

		e.setCancelled(true);
	}
	
}
