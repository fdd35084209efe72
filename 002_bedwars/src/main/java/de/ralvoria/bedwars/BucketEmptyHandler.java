/*
 * Blocks emptying a bucket in a running arena when the target block lies outside the arena or is
 * protected; other players and states pass through.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerBucketEmptyEvent;

public class BucketEmptyHandler {
    
    public static void onBucketEmpty(PlayerBucketEmptyEvent e){
        final Arena2 arena = BedwarsGlobals.getArenaOfPlayer(e.getPlayer());
        // The liquid goes into the block next to the clicked face, so that neighbour, not the
        // clicked block, is checked.
        final Location loc = e.getBlockClicked().getRelative(e.getBlockFace()).getLocation();

        if(arena != null && arena.getStatus() == ArenaStatus.RUNNING){
            if(!arena.isInside(loc) || arena.isProtected(loc, true))
                e.setCancelled(true);
        }
    }
}
