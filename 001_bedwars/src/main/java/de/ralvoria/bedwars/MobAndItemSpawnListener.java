/*
 * Filters entity spawns in two ways. Dropped items spawning in a block listed in blockDropCounters
 * are cancelled and counted. Natural creature spawns inside arenas are cancelled unless mob
 * spawning is enabled or the spawn reason is whitelisted.
 */
package de.ralvoria.bedwars;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;

public class MobAndItemSpawnListener implements Listener{

    /**
     * Blocks whose item drops are swallowed, each with a counter of how many drops it swallowed.
     * Only blocks present as keys are affected.
     */
    public final static Map<Block, AtomicInteger> blockDropCounters = new HashMap<>();

    @EventHandler(priority=EventPriority.HIGH)
    public void onEntitySpawn(EntitySpawnEvent e){
        if(e.getEntityType() == EntityType.DROPPED_ITEM){
            Location location = e.getLocation();
            Block block = location.getBlock();
            // Lookup is by the block the item spawns in. An item in an unregistered block spawns
            // normally, and dropped items never reach the creature checks below.
            AtomicInteger dropCount = blockDropCounters.get(block);
            if(dropCount != null){
                dropCount.incrementAndGet();
                e.setCancelled(true);
            }
            return;
        }

        // Only creature spawns carry a spawn reason, so other entity types pass.
        if (!(e instanceof CreatureSpawnEvent))
            return;

        CreatureSpawnEvent creatureEvent = (CreatureSpawnEvent) e;

        // check if it is enabled
        if (Config2.natural_mob_spawning_enabled)
            return;

        // check whether if reason is allowed
        if (Config2.natural_mob_spawning_reasons_whitelist.contains(creatureEvent.getSpawnReason().name()))
            return;

        // check whether if location is inside arena
        if(ServiceRegistry.arenaManager.getArenaAt(e.getLocation()) != null) {
            // Reached only when spawning is disabled and the reason is not whitelisted by its enum
            // name; only spawns at an arena location are cancelled.
            e.setCancelled(true);
        }
    }


}
