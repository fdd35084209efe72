/*
 * Cancels item drags while a player has a cancellable plugin GUI open. Drags go through when the
 * event's inventory is the player's own or when the GUI allows changes.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.gui.GUI;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;

public class InventoryDragListener {
	
	public static void onInventoryDrag(InventoryDragEvent event) {
		Player player = (Player) event.getWhoClicked();
		
		if(GUI.openInventories.containsKey(player) &&
				event.getInventory().getType() != InventoryType.PLAYER) {
			GUI gui = GUI.openInventories.get(player);
			
			if(gui.isCancellable())
				event.setCancelled(true);
		}
	}

}
