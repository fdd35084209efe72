package de.ralvoria.bedwars.api.gui;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * An item in a {@link GUI} that does something when it's clicked.
 */
public abstract class GUIItem {
	
	private final ItemStack itemStack;
	
	/**
	 * Anything the creator wants to keep with the item.
	 */
	public @Nullable Object attachment;
	
	public GUIItem(ItemStack itemStack){
		this.itemStack = itemStack;
	}
	
	public ItemStack getItemStack(){
		return this.itemStack;
	}
	
	public abstract void onClick(Player player, boolean rightClick, boolean shiftClick);
}
