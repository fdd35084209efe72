/*
 * A special item with a SpecialItemType, an id and an item stack. isSpecialItem checks a given
 * stack against it. Its SpecialItemUseHandler decides what using it does.
 */
package de.ralvoria.bedwars.api.game.specialitem;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public interface SpecialItem {

	SpecialItemType getType();

	String getId();

	ItemStack getItemStack();

	ItemStack getOriginalItemStack();

	boolean isSpecialItem(ItemStack itemStack);

	Plugin getPlugin();

	/**
	 * Whether it is the special item registered under its id.
	 */
	default boolean isRegistered(){
		// The check is by identity, so an equal but separate instance under the same id counts as
		// not registered.
		return GameAPI.get().getSpecialItem(getId()) == this;
	}
	default String getName(){
		return getName(null);
	}

	String getName(@Nullable CommandSender sender);

	/**
	 * DeadSpecialItemUseHandler is the one that does nothing on use.
	 */
	SpecialItemUseHandler getHandler();

	void setHandler(SpecialItemUseHandler handler);
}
