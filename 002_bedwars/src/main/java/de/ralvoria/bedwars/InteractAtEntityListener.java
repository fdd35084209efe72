/*
 * Forwards an at-entity click to the plain entity-click handling by wrapping it in a new
 * PlayerInteractEntityEvent, unless BedwarsState.ignoreInteractAtEntity is set.
 */
package de.ralvoria.bedwars;

import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public class InteractAtEntityListener {

    public static void handleInteractAtEntity(PlayerInteractAtEntityEvent e){
        if(BedwarsState.ignoreInteractAtEntity)
            return;
        PlayerInteractEntityEvent event=new PlayerInteractEntityEvent(e.getPlayer(),e.getRightClicked());
        new PlayerInteractEntityListener().onPlayerInteractEntity(event);
        // Only the cancelled flag is copied back, so a copy left uncancelled never uncancels the
        // original event.
        if(event.isCancelled())
            e.setCancelled(true);
    }
}
