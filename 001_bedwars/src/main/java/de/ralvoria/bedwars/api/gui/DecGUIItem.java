package de.ralvoria.bedwars.api.gui;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * An item in a {@link GUI} that is only there for decoration; clicking it does nothing.
 */
public class DecGUIItem extends GUIItem {
	
	public DecGUIItem(ItemStack itemStack){
		super(itemStack);
	}
	
	@Override
	public void onClick(Player player, boolean rightClick, boolean shiftClick){ }
}
