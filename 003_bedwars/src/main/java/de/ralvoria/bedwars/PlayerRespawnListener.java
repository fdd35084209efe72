/*
 * Chooses the respawn point. A spectator respawns where they stand if that is inside their arena,
 * otherwise at the arena's spectator spawn. If there is no spectator spawn, they are told so and
 * the default point is kept. Arena players are handed to the arena's handleRespawn.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;

public class PlayerRespawnListener{
	
	public static void onPlayerRespawn(PlayerRespawnEvent e){
		Player p = e.getPlayer();
		
		if(ArenaPlayers.spectators.containsKey(p)){
			Arena2 arena = ArenaPlayers.spectators.get(p).getArena();
			
			if(arena.isInside(p.getLocation())){
				e.setRespawnLocation(p.getLocation());
				return;
			}else{
				Location loc = ArenaPlayers.getSpectatorSpawn(arena);
				
				if(loc != null)
					e.setRespawnLocation(loc);
				else
					BedwarsUtil.sendMessage(p, MessageBuilder.fromMessages(Message.SpectatorAdd_Failed_MissingLocation));
			}
			
			return;
		}
		
		Arena2 a = BedwarsUtil.getPlayerArena(p);
		
		if(a != null)
			a.handleRespawn(p, e);
	}
}
