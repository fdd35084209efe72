/*
 * Cancels drags in a custom GUI whose items are locked; drags where the top inventory is the
 * player's own are never checked.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.gui.GUI;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;

public class InventoryDragHandler {
	
	public static void onInventoryDrag(final InventoryDragEvent e){
		final Player p = (Player) e.getWhoClicked();
		
		if(e.getInventory().getType() == InventoryType.PLAYER)
			return;
		
		// ------------------ //
	    //   gui api support  //
	    // ------------------ //
		
		final GUI gui = Hooks.guis.getOpen(p).orElse(null);
		
		if(gui != null && !gui.areItemsMoveable())
			e.setCancelled(true);
	}
}
