/*
 * Stops player-owned wolves from teleporting across an arena boundary. The teleport is cancelled
 * when start and end lie in different arenas, or when only one of them lies in an arena.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTeleportEvent;

public class WolfTeleportListener implements Listener {

    @EventHandler(ignoreCancelled = true)
    public void onEntityTeleport(EntityTeleportEvent e) {
        if(e.getEntityType() != EntityType.WOLF) return;

        Wolf wolf = (Wolf) e.getEntity();
        // Wolves with no owner, or an owner that is not a player, teleport freely.
        if(wolf.getOwner() == null || !(wolf.getOwner() instanceof Player))return;

        if(ServiceRegistry.arenaManager.getArenaAt(e.getFrom()) !=
                ServiceRegistry.arenaManager.getArenaAt(e.getTo())) {
            e.setCancelled(true);
        }
    }
}
