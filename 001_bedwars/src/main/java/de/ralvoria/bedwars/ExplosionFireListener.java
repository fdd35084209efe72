/*
 * Turns off the fire an explosion would start whenever the exploding entity stands inside an
 * arena. Explosions elsewhere keep their fire.
 */
package de.ralvoria.bedwars;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ExplosionPrimeEvent;

public class ExplosionFireListener implements Listener {

	@EventHandler
	public void onExplosionPrime(ExplosionPrimeEvent e){
		if(ServiceRegistry.arenaManager.getArenaAt(e.getEntity().getLocation()) == null) return;
		
		e.setFire(false);
	}
}
