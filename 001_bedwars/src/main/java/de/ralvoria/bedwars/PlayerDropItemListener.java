package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.ArenaStatus;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;

/**
 * Players may only drop items while they play a running match: in the lobby and end lobby they
 * hold the lobby items, and spectators hold the spectator items.
 */
public class PlayerDropItemListener implements Listener {

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onPlayerDropItem(PlayerDropItemEvent event){
		final Player player = event.getPlayer();

		// Spectators are refused first, whatever the arena lookup returns for them.
		if(GameAPI.get().isSpectator(player)){
			event.setCancelled(true);
			return;
		}

		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		// Players in no arena drop items freely.
		if(arena != null && arena.getStatus() != ArenaStatus.RUNNING)
			event.setCancelled(true);
	}
}
