/*
 * A page of the shop. It exposes its items, both all of them and those visible for a given arena
 * and player, and lets callers add, remove and restrict them. It can also be a clone that points
 * back to its original page.
 */
package de.ralvoria.bedwars.api.game.shop;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface ShopPage {

	String getName();

	/**
	 * Shorthand that passes a null sender to the one-argument form.
	 */
	default String getDisplayName(){
		return getDisplayName(null);
	}

	String getDisplayName(@Nullable CommandSender sender);

	ItemStack getIcon();

	void setIcon(ItemStack itemStack);

	List<? extends ShopItem> getItems();

	List<? extends ShopItem> getVisiblePageItems(@Nullable Arena arena, @Nullable Player player);

	boolean removeItem(ShopItem shopItem);

	/**
	 * Returns a count, so zero means nothing was removed.
	 */
	int removeConnectedItems(ShopItem base);

	boolean addItem(ShopItem shopItem);

	ShopItem addItem(String id, ItemStack icon);

	@Nullable ArenaConditionGroup getRestriction();

	void setRestriction(@Nullable ArenaConditionGroup restriction);

	Integer getForceSlot();

	void setForceSlot(Integer i);

	boolean isClone();

	ShopPage getOriginal();
}
