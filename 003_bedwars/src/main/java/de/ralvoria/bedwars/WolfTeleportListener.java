package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.util.BedwarsUtil;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.EntityTeleportEvent;

public class WolfTeleportListener {
	
	public static void onEntityTeleport(EntityTeleportEvent event) {
		// Only wolves teleporting from inside an arena are affected.
		if(event.getEntityType() == EntityType.WOLF) {
			// check if the wolf is in an arena
			Arena arena = BedwarsUtil.getArenaAt(event.getFrom());
			
			if(arena == null)
				return;
			
			// cancel teleports that end within 10 blocks of its owner
			Wolf wolf = (Wolf) event.getEntity();
			
			// Measured to the destination: 8 blocks from the owner is cancelled, 12 goes through.
			if(wolf.getOwner() != null && ((Player) wolf.getOwner()).getLocation().distance(event.getTo()) <= 10)
				event.setCancelled(true);
		}
	}
	
}
