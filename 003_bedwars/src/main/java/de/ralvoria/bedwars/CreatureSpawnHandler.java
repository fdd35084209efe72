/*
 * Blocks monster spawns inside arenas when the config turns monster spawning off; spawns outside
 * arenas are left alone.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.util.BedwarsUtil;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.event.entity.CreatureSpawnEvent;

public class CreatureSpawnHandler {
   public static void onCreatureSpawn(CreatureSpawnEvent event) {
      LivingEntity entity = event.getEntity();
      
      // The arena lookup runs only for monsters while spawning is off, so other spawns skip it.
      if(!ConfigValue.monsterspawning_enabled && entity instanceof Monster)
         if(BedwarsUtil.getArenaAt(event.getLocation()) != null)
            event.setCancelled(true);
   }
}
