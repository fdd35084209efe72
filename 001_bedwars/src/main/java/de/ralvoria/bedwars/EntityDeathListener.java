package de.ralvoria.bedwars;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.metadata.FixedMetadataValue;

public class EntityDeathHandler {

    private static final String REMOVE_DROPS_KEY = "mbedwars:remove_drops";

    /**
     * Entities flagged by markRemoveDrops die without dropping anything.
     */
    public static void onEntityDeath(final EntityDeathEvent e) {
        if (e.getEntity().hasMetadata(REMOVE_DROPS_KEY))
            e.getDrops().clear();
    }

    public static void markRemoveDrops(final Entity entity) {
        entity.setMetadata(REMOVE_DROPS_KEY, new FixedMetadataValue(MBedwars.instance, true));
    }
}
