/*
 * Stops item drops from appearing at tracked blocks, counting each one instead. Unless natural mob
 * spawning is enabled, it also blocks creature spawns inside an arena whose reason is not
 * whitelisted.
 */
package de.ralvoria.bedwars;


import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;

public class EntitySpawnHandler {
        
    /**
     * Maps a block to the number of item drops cancelled there; only blocks that already have an
     * entry are counted or blocked, since nothing here adds keys.
     */
    public static Map<Block, AtomicInteger> droppedItemCounts = new HashMap<>();
        
    public static void onEntitySpawn(EntitySpawnEvent e){
        if (e.getEntityType() == EntityType.DROPPED_ITEM) {
            final Location loc = e.getLocation();
            final AtomicInteger dips = droppedItemCounts.get(loc.getBlock());
            
            if (dips != null) {
                dips.incrementAndGet();
                e.setCancelled(true);
            }

        } else if (e instanceof CreatureSpawnEvent) {
            if (Config2.natural_mob_spawning_enabled)
                return;

            final CreatureSpawnEvent e2 = (CreatureSpawnEvent) e;

            // Reasons are matched by enum name, so the whitelist must hold names such as NATURAL;
            // spawns outside every arena are never touched.
            if (!Config2.natural_mob_spawning_reasons_whitelist.contains(e2.getSpawnReason().name())
                    && BedwarsGlobals.getArenaAt(e.getLocation()) != null)
                e.setCancelled(true);
        }
    }
}
