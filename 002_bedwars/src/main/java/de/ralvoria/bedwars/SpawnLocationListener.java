/*
 * When full auto-join is enabled, chooses where a player first spawns from the configured arena's
 * status.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.Location;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;

public class SpawnLocationListener{
	
	public static void handleSpawnLocation(PlayerSpawnLocationEvent e){
		if(!(ConfigValue.autojoin_enabled && !ConfigValue.autojoin_only_send_back))
			return;
		
		Arena arena = BedwarsGlobals.getLocalArena(ConfigValue.autojoin_arena);
		if(arena == null)
			return;
		
		ArenaStatus status = arena.getStatus();
		
		// Lobby arenas spawn the player at the lobby location, and running ones at the spectate
		// location if one is set. Other statuses, and a missing spectate location, keep the
		// default spawn.
		if(status == ArenaStatus.LOBBY)
			e.setSpawnLocation(arena.getLobbyLocation());
		else if(status == ArenaStatus.RUNNING){
			Location spectatorLocation = SpectatorManager.getSpectateLocation(arena);
			
			if(spectatorLocation != null)
				e.setSpawnLocation(spectatorLocation);
		}
	}
}
