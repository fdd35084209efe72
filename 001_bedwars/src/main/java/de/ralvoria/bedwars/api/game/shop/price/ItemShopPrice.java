/*
 * An item-based shop price; the items come back as an array but are set from one stack.
 */
package de.ralvoria.bedwars.api.game.shop.price;

import org.bukkit.inventory.ItemStack;

public interface ItemShopPrice extends ShopPrice {

	ItemStack[] getItemStacks();

	void setItemStack(ItemStack stack);
}
