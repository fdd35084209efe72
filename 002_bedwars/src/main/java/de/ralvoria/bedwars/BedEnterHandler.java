/*
 * Cancels bed entry for arena players unless the arena is running and Config2.interacting is on;
 * players in no arena are left alone.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

import org.bukkit.event.player.PlayerBedEnterEvent;

public class BedEnterHandler {
    
    public static void onBedEnter(PlayerBedEnterEvent e){
        final Arena2 arena = BedwarsGlobals.getArenaOfPlayer(e.getPlayer());
        
        if(arena == null)
            return;
        
        if(arena.getStatus() != ArenaStatus.RUNNING || !Config2.interacting)
            e.setCancelled(true);
    }
}
