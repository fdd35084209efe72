/*
 * Clears an entity's death drops when it carries the REMOVE_DEATH_DROPS marker. markRemoveDrops
 * sets that marker, so it must run before the entity dies to take effect.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

public class EntityDeathListener implements Listener {

    @EventHandler
    public static void onEntityDeath(final EntityDeathEvent e) {
        if (ServiceRegistry.playerMetadata.hasMarker(e.getEntity(), PlayerAction.ViewType.REMOVE_DEATH_DROPS))
            e.getDrops().clear();
    }

    public static void markRemoveDrops(final Entity entity) {
        ServiceRegistry.playerMetadata.addMarker(entity, PlayerAction.ViewType.REMOVE_DEATH_DROPS);
    }
}
