package de.ralvoria.bedwars;

import de.ralvoria.bedwars.util.BedwarsUtil;

import org.bukkit.event.block.BlockSpreadEvent;

public class BlockSpreadHandler {
   public static void onBlockSpread(BlockSpreadEvent event) {
      // When spreading is enabled, nothing is blocked. Otherwise spreading is stopped only inside
      // arenas.
      if(Config2.block_spreading_enabled)
         return;
      
      if(BedwarsUtil.getArenaAt(event.getBlock().getLocation()) != null)
         event.setCancelled(true);
   }
}
