/*
 * What a ShopItem costs, typed by ShopPriceType, with a general amount and a per-player amount.
 * getHoldingAmount, getMissingAmount and take each take the player and a nullable ItemStack array.
 * Display names are given for an optional viewer, with or without a count.
 */
package de.ralvoria.bedwars.api.game.shop.price;

import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface ShopPrice {

	ShopItem getItem();

	ShopPriceType getType();

	String getDisplayName(@Nullable CommandSender viewer);

	String getDisplayName(@Nullable CommandSender viewer, int amount);

	ItemStack getDisplayItem(Player viewer);

	int getGeneralAmount();

	boolean setGeneralAmount(int amount);

	/**
	 * Asked per player, unlike getGeneralAmount.
	 */
	int getAmount(Player player);

	int getHoldingAmount(Player player, @Nullable ItemStack[] items);

	int getMissingAmount(Player player, @Nullable ItemStack[] items);

	boolean take(Player player, int amount, @Nullable ItemStack[] items);
}
