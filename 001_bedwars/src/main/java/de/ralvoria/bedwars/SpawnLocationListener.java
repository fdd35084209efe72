/*
 * Sets the first spawn point of joining players when auto-join sends them to one configured local
 * arena: the lobby location while it is in lobby state, a team-less spectate location while it
 * runs. It does nothing when auto-join is off, when only send-back is set or when the arena isn't
 * found, and other states keep the spawn.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;

public class SpawnLocationListener implements Listener {
	
	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerSpawnLocation(PlayerSpawnLocationEvent e){
		if(!Config2.autojoin_enabled)
			return;
		
		if(Config2.autojoin_only_send_back)
			return;
		
		final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(Config2.autojoin_arena);
		
		if(arena == null)
			return;

		final ArenaStatus status = arena.getStatus();

		if(status == ArenaStatus.LOBBY){
			final Location loc = arena.getLobbyLocation()
					.toLocation();

			if(loc != null)
				e.setSpawnLocation(loc);
			else
				e.getPlayer().sendMessage(ChatColor.RED + "Failed to spawn you at the lobby as the world got unloaded. Please contact an admin.");
		}else if(status == ArenaStatus.RUNNING){
			// spectator location without a team
			final Location loc = SpectatorManager.getSpectateLocation(arena, (Team) null);

			if(loc != null)
				e.setSpawnLocation(loc);
		}
	}
}
