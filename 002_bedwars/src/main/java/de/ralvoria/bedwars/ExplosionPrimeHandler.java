/*
 * Stops explosives primed inside an arena from setting fire; those outside every arena keep their
 * setting.
 */
package de.ralvoria.bedwars;

import org.bukkit.event.entity.ExplosionPrimeEvent;

public class ExplosionPrimeHandler {

    public static void onExplosionPrime(ExplosionPrimeEvent e){
        if(BedwarsGlobals.getArenaAt(e.getEntity().getLocation()) == null)
            return;
        
        e.setFire(false);
    }
}
