/*
 * Cancels teleports of wolves that start inside an arena when the destination is within 10 blocks
 * of the owner; ownerless wolves and teleports from outside arenas are left alone.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.EntityTeleportEvent;

public class WolfTeleportHandler {

    public static void onEntityTeleport(final EntityTeleportEvent e) {
        if (e.getEntityType() != EntityType.WOLF)
            return;

        if (BedwarsGlobals.getArenaAt(e.getFrom()) == null)
            return;

        final Wolf wolf = (Wolf) e.getEntity();

        if (wolf.getOwner() != null) {
            final Player player = (Player) wolf.getOwner();

            if (player.getLocation().distance(e.getTo()) <= 10d)
                e.setCancelled(true);
        }
    }
}
