package de.ralvoria.bedwars;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityExplodeEvent;

public class ExplodeHandler {

    /**
     * Forwards every entity explosion to ExplosionEvents. Only primed TNT gets its own type;
     * everything else is OTHER.
     */
    public static void onEntityExplode(final EntityExplodeEvent e) {
        ExplosionEvents.ExplosionType explosionType;
        Player owner = null;

        switch (e.getEntityType()) {
            case PRIMED_TNT:
                explosionType = ExplosionEvents.ExplosionType.TNT;
                break;
            default:
                explosionType = ExplosionEvents.ExplosionType.OTHER;
                break;
        }

        // try to get a player owner
        final UUID uuid = BedwarsGlobals.getCompanionOwner(e.getEntity());

        if (uuid != null)
            owner = Bukkit.getPlayer(uuid);

        // fire event
        final ExplosionEvents.ExplosionEvent explosionEvent = new ExplosionEvents.ExplosionEvent(
                explosionType,
                e.blockList(),
                e.getEntity().getLocation(),
                e.isCancelled(),
                Double.isFinite(e.getYield()) ? e.getYield() : 0f,
                owner
        );
        // A non-finite yield is passed as 0. The owner is null unless the entity is a companion of
        // an online player.
        ExplosionEvents.fire(explosionEvent);

        // Written back unconditionally, so listeners can also un-cancel an explosion.
        e.setCancelled(explosionEvent.cancel);
    }
}
