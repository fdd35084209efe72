/*
 * Freezes hunger for players in an arena lobby and for every arena player when Config2.hunger is
 * off. It also freezes hunger for spectators who are in no arena; arena players return before the
 * spectator check.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.FoodLevelChangeEvent;

public class HungerListener implements Listener {

	@EventHandler(ignoreCancelled=true)
	public void onFoodLevelChange(FoodLevelChangeEvent e){
		if(e.getEntity().getType() != EntityType.PLAYER)return;
		
		Player p = (Player) e.getEntity();
		Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(p);
		
		if(arena != null){
			if(arena.getStatus().isLobby() || !Config2.hunger)
				e.setCancelled(true);
			return;
		}
		
		if(SpectatorManager.isSpectating(p))
			e.setCancelled(true);
	}
}
