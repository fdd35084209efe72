/*
 * Clears the drops of listed entities when they die. remove both checks membership and takes the
 * entity off the list, so each entry covers one death.
 */
package de.ralvoria.bedwars;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDeathEvent;

public class ProtectedEntities {
	
	public static List<Entity> noDropEntities = new ArrayList<>();
	
	public static void onEntityDeath(EntityDeathEvent event) {
		if(noDropEntities.remove(event.getEntity()))
			event.getDrops().clear();
	}
	
}
