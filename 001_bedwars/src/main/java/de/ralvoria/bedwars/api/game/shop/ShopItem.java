package de.ralvoria.bedwars.api.game.shop;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;
import de.ralvoria.bedwars.api.game.shop.product.ShopProduct;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * An offer of the shop: what the player pays (prices) and what they get (products).
 */
public interface ShopItem {

	String getId();

	/**
	 * The name as written in the shop config.
	 */
	String getName();

	/**
	 * sender may be null.
	 */
	String getDisplayName(@Nullable CommandSender sender);

	/**
	 * The description shown below the name; null when there is none.
	 */
	@Nullable String getDescription(@Nullable CommandSender sender);

	ShopPage getPage();

	ItemStack getIcon();

	void setIcon(ItemStack icon);

	/**
	 * The wildcard list types let callers read elements but not add any, except null.
	 */
	List<? extends ShopPrice> getPrices();

	List<? extends ShopProduct> getProducts();

	/**
	 * Null means no slot is forced.
	 */
	@Nullable Integer getForceSlot();

	boolean isKeptOnDeath();

	/**
	 * getBuyGroup can return null, so check for it before using the group.
	 */
	boolean hasBuyGroup();

	@Nullable BuyGroup getBuyGroup();

	/**
	 * The level of the item within its buy group.
	 */
	int getBuyGroupLevel();

	/**
	 * The arenas in which the item is offered; null for all.
	 */
	@Nullable ArenaConditionGroup getRestriction();

	/**
	 * How many times the player could buy the item with what they hold.
	 */
	int calcPurchasableQuantity(Player player);

	/**
	 * Whether this is a copy of an item of the shop config (made e.g. for one player's quick-buy).
	 */
	boolean isClone();

	/**
	 * The item of the shop config; the item itself when it is no copy.
	 */
	ShopItem getOriginal();
}
