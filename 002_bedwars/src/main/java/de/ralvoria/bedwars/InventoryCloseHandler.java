/*
 * Handles inventory closing along two exclusive paths. When a GUI is open and does not ignore the
 * close, it is unregistered and its onClose and close listeners run, each guarded so one exception
 * does not stop the rest. Otherwise any block location stored for the player is removed and that
 * block's inventory is closed through the version adapter.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.gui.GUI;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;

public class InventoryCloseHandler {
    
    public static void onInventoryClose(InventoryCloseEvent e){
        final Player p = (Player) e.getPlayer();
        
        // ------------------ //
        //   gui api support  //
        // ------------------ //
        
        final GUI gui = Hooks.guis.getOpen(p).orElse(null);
        
        if(gui != null && !gui.ignoresCancelEvent()){
            Hooks.guis.unregister(p);
            
            try{
                gui.onClose(p);
            } catch(Throwable e2){
                e2.printStackTrace();
            }
            
            for(Consumer<Player> listener:gui.getCloseListeners()){
                try{
                    listener.accept(p);
                } catch(Throwable e2){
                    e2.printStackTrace();
                }
            }
            
            return;
        }
        
        // BedWars
        
        Location loc = BedwarsGlobals.playerLocations.remove(p);
        
        // Removing the entry both fetches and forgets the location, so each stored location
        // triggers at most one block close.
        if(loc != null)
            VersionAdapter.getServerInfo().closeBlockInventory(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }
}
