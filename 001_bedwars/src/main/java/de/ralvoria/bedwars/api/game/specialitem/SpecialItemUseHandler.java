/*
 * Handles a use of a special item by opening a session. DeadSpecialItemUseHandler returns null
 * here.
 */
package de.ralvoria.bedwars.api.game.specialitem;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;

import org.bukkit.plugin.Plugin;

public interface SpecialItemUseHandler {

	Plugin getPlugin();

	SpecialItemUseSession openSession(PlayerUseSpecialItemEvent event);
}
