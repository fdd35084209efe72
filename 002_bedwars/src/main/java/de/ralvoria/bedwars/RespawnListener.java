/*
 * Picks where a player respawns. Spectators return to their death spot or the arena's spectate
 * location, while other arena players are passed to the arena together with any death event
 * waiting for them.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerIngameDeathEvent;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;

public class RespawnListener {

    public static void handleRespawn(PlayerRespawnEvent event){
        Player player = event.getPlayer();
        SpectatorImpl spectator = SpectatorManager.spectators.get(player);
        
        if(spectator != null){
            Arena arena = (Arena) spectator.getArena().getNative();
            
            // The death location is kept only while it is still inside the arena. With no spectate
            // location set, the respawn location stays as it was and the player gets a failure
            // message.
            if(ConfigValue.death_spectate_at_death_location && arena.isInside(player.getLocation()))
            	event.setRespawnLocation(player.getLocation());
            else{
            	Location location = SpectatorManager.getSpectateLocation(arena);
            	
	            if(location != null)
	                event.setRespawnLocation(location);
	            else
	                MessageBuilder.ofConfig(MessageKey.SpectatorAdd_Failed_MissingLocation).send(player);
            }
        }else{
        	Arena arena = BedwarsGlobals.getArenaOfPlayer(player);
        	// The pending death event is removed even when the player has no arena, so no stale
        	// entry is left in the map.
        	PlayerIngameDeathEvent deathEvent = DeathEventManager.pendingDeathEvents.remove(player);
        	
        	if(arena != null)
            	arena.handleRespawn(player, event, deathEvent);
        }
    }
}
