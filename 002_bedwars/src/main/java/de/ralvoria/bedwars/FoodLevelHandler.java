/*
 * Freezes hunger for arena players while the arena is in a lobby state or ConfigValue.hunger is
 * off, and for spectators who are in no arena.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.ConfigValue;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.FoodLevelChangeEvent;

public class FoodLevelHandler {
    
    public static void onFoodLevelChange(FoodLevelChangeEvent e){
        if(e.getEntity().getType() == EntityType.PLAYER){
            final Player p = (Player) e.getEntity();
            final Arena2 arena = BedwarsGlobals.getArenaOfPlayer(p);
            
            // The spectator check runs only for players in no arena, so an arena player follows
            // the arena rule alone.
            if(arena != null){
                if(arena.getStatus().isLobby() || !ConfigValue.hunger)
                    e.setCancelled(true);
                
            } else if(SpectatorManager.spectators.containsKey(p))
                e.setCancelled(true);
        }
    }
}
