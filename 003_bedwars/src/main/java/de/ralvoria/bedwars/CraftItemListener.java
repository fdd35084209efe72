/*
 * Blocks crafting for players inside an arena unless the game is running and interacting is
 * enabled in the config. Players outside any arena craft normally.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.util.BedwarsUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.CraftItemEvent;

public class CraftItemListener {
	
	public static void onCraftItem(CraftItemEvent event) {
		Player player = (Player) event.getWhoClicked();
		Arena arena = BedwarsUtil.getPlayerArena(player);
		
		if(arena == null)
			return;
		
		// Cancels when the arena isn't running, and also when it is running but
		// ConfigValue.interacting is off.
		if(arena.getStatus() != ArenaStatus.Running || (!ConfigValue.interacting && arena.getStatus() == ArenaStatus.Running))
			event.setCancelled(true);
	}
	
}
