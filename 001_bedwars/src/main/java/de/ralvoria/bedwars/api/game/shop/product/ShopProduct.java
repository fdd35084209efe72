/*
 * A product that a ShopItem hands out, identified by a UUID and typed by ShopProductType. It has
 * an amount and flags for auto-wear and unbreakable. getGivingItems returns stacks for a player,
 * and the give overloads hand the product over. Team, arena and hotbar slot may be null.
 */
package de.ralvoria.bedwars.api.game.shop.product;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface ShopProduct {

	ShopItem getItem();

	UUID getId();

	ShopProductType getType();

	String getDisplayName(@Nullable CommandSender sender);

	int getAmount();

	boolean setAmount(int amount);

	boolean isAutoWear();

	void setAutoWear(boolean state);

	boolean isUnbreakable();

	void setUnbreakable(boolean state);

	/**
	 * Takes the same arguments as the shorter give overload but returns stacks.
	 */
	ItemStack[] getGivingItems(Player player, @Nullable Team team, @Nullable Arena arena, int amount);

	void give(Player player, @Nullable Team team, @Nullable Arena arena, int amount);

	void give(Player player, @Nullable Team team, @Nullable Arena arena, int amount, @Nullable Integer hotbarSlot);
}
