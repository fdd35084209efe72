/*
 * Stops food level changes for arena players during the lobby phase, or whenever hunger is off in
 * the config. It does the same for spectators who aren't in an arena. Players in a running game
 * with hunger on are unaffected.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.util.BedwarsUtil;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.FoodLevelChangeEvent;

public class HungerListener {
	
	public static void onFoodLevelChange(FoodLevelChangeEvent event) {
		if(event.getEntity().getType() == EntityType.PLAYER) {
			Player player = (Player) event.getEntity();
			Arena arena = BedwarsUtil.getPlayerArena(player);
			
			if(arena != null) {
				if(arena.getStatus().isLobby() || !ConfigValue.hunger)
					event.setCancelled(true);
			} else
				if(ArenaPlayers.spectators.containsKey(player))
					event.setCancelled(true);
		}
	}
	
}
