/*
 * Turns a Bukkit entity explosion into an ExplosionInfo, hands it to ExplosionHandler and then
 * applies the cancel flag that handler leaves on it. Primed TNT is typed TNT and every other
 * entity OTHER. The owner is resolved from the entity's companion owner UUID, and the event's
 * block list, location, cancelled state and yield are passed along.
 */
package de.ralvoria.bedwars;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityExplodeEvent;

public class ExplodeHandler implements Listener {

    /**
     * Forwards every entity explosion to ExplosionHandler. Only primed TNT gets its own type;
     * everything else is OTHER.
     */
    @EventHandler
    public static void onEntityExplode(final EntityExplodeEvent e) {
        ExplosionHandler.ExplosionCause explosionType;
        Player owner = null;

        switch (e.getEntityType()) {
            case PRIMED_TNT:
                explosionType = ExplosionHandler.ExplosionCause.TNT;
                break;
            default:
                explosionType = ExplosionHandler.ExplosionCause.OTHER;
                break;
        }

        // try to get a player owner
        final UUID uuid = BedwarsGlobals.getCompanionOwner(e.getEntity());

        // Owner stays null when the entity has no companion owner or that player is not online.
        if (uuid != null)
            owner = Bukkit.getPlayer(uuid);

        // fire event
        final ExplosionHandler.ExplosionInfo explosionEvent = new ExplosionHandler.ExplosionInfo(
                explosionType,
                e.blockList(),
                e.getEntity().getLocation(),
                e.isCancelled(),
                Double.isFinite(e.getYield()) ? e.getYield() : 0f,
                owner
        );
        // A non-finite yield was replaced with 0 when building the info, so the handler only sees
        // finite values.
        ExplosionHandler.handleExplosion(explosionEvent);

        // The cancel state comes wholly from explosionEvent.cancel, so an explosion that arrived
        // cancelled goes ahead if the handler clears that flag.
        e.setCancelled(explosionEvent.cancel);
    }
}
