/*
 * Cancels block spreading inside any arena unless block_spreading_enabled is set.
 */
package de.ralvoria.bedwars;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockSpreadEvent;

public class BlockSpreadListener implements Listener {
   @EventHandler
   public static void onBlockSpread(BlockSpreadEvent event) {
      if(Config2.block_spreading_enabled)
         return;
      
      // Blocks outside every arena still spread.
      if(ServiceRegistry.arenaManager.getArenaAt(event.getBlock().getLocation()) != null)
         event.setCancelled(true);
   }
}
