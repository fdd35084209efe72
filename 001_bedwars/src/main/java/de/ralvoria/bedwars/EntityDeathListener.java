package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Mobs that die inside an arena (e.g. guard dogs, TNT sheep) drop nothing, and a companion is
 * forgotten by its owner once it's dead. Deaths of players are handled by PlayerDeathListener.
 */
public class EntityDeathListener implements Listener {

	@EventHandler(priority = EventPriority.HIGH)
	public void onEntityDeath(EntityDeathEvent event){
		final Entity entity = event.getEntity();

		if(entity instanceof Player)
			return;

		if(GameAPI.get().getCompanionOwner(entity) != null)
			GameAPI.get().setCompanionOwner(entity, null);

		if(GameAPI.get().getArenaByLocation(entity.getLocation()).isEmpty())
			return;

		event.getDrops().clear();
		event.setDroppedExp(0);
	}
}
