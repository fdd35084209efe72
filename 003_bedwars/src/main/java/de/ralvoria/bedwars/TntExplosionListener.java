/*
 * Forwards each entity explosion to ExplosionManager as its own event, typed TNT for primed TNT
 * and OTHER otherwise. It then copies the manager's cancel decision back onto the Bukkit event.
 */
package de.ralvoria.bedwars;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.metadata.MetadataValue;

public class TntExplosionListener {
	
	public static void onEntityExplode(EntityExplodeEvent event) {
		ExplosionManager.ExplosionType type = ExplosionManager.ExplosionType.OTHER;
		Player player = null;
		
		switch(event.getEntityType()) {
			case PRIMED_TNT:
				type = ExplosionManager.ExplosionType.TNT;
				break;
		}
		
		// The causing player comes from UUID metadata under this key. Non-UUID values are skipped,
		// the last UUID wins, and an offline player leaves the value null.
		for(MetadataValue metadata:event.getEntity().getMetadata("MBW_TNT_CRID")) {
			if(!(metadata.value() instanceof UUID))
				continue;
			
			player = Bukkit.getPlayer((UUID) metadata.value());
		}
		
		ExplosionManager.ExplosionEvent mbedwarsEvent = new ExplosionManager.ExplosionEvent(type, event.blockList(), event.getEntity().getLocation(),
				event.isCancelled(), event.getYield(), player);
		
		ExplosionManager.handleExplosion(mbedwarsEvent);
		event.setCancelled(mbedwarsEvent.cancel);
	}
	
}
