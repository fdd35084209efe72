/*
 * Cancels portal use for anyone in an arena or registered as a spectator, so none of them can
 * travel through a portal.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerPortalEvent;

public class PortalListener {

    public static void handlePortal(PlayerPortalEvent event){
        Player p = event.getPlayer();
        
        if(BedwarsGlobals.getArenaOfPlayer(p) != null || SpectatorManager.spectators.containsKey(p))
            event.setCancelled(true);
    }
}
