/*
 * Bukkit listener whose only handler forwards each PlayerInteractAtEntityEvent, at default
 * priority, to InteractAtEntityListener.handleInteractAtEntity.
 */
package de.ralvoria.bedwars;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;

public class EntityInteractListener implements Listener {

	@EventHandler
	public void onPlayerInteractAtEntity(final PlayerInteractAtEntityEvent event) {
		InteractAtEntityListener.handleInteractAtEntity(event);
	}
}
