/*
 * An item-based shop product; the items come back as an array but are set from one stack.
 */
package de.ralvoria.bedwars.api.game.shop.product;

import org.bukkit.inventory.ItemStack;

public interface ItemShopProduct extends ShopProduct {

	ItemStack[] getItemStacks();

	void setItemStack(ItemStack stack);
}
