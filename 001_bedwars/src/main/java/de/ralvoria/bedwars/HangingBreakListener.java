/*
 * Protects hanging entities inside arenas. Breaking is cancelled outright when
 * Config2.hanging_interactable is off; otherwise only explosion breaks of blacklisted entity types
 * are cancelled.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.hanging.HangingBreakEvent;

public class HangingBreakListener implements Listener {

    @EventHandler(ignoreCancelled=true)
    public void onHangingBreak(HangingBreakEvent e){
        // Physics breaks, such as those from a lost supporting block, are let through untouched.
        if(e.getCause() == HangingBreakEvent.RemoveCause.PHYSICS) return;
        
        Entity entity = e.getEntity();

        if(ServiceRegistry.arenaManager.getArenaAt(entity.getLocation()) == null)return;

        if(!Config2.hanging_interactable) {
            e.setCancelled(true);
        }else{
            if(e.getCause() == HangingBreakEvent.RemoveCause.EXPLOSION && Config2.explosion_entities_blacklist.contains(entity.getType())) {
                e.setCancelled(true);
            }
        }
    }
}
