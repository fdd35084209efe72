/*
 * An item product tied to a SpecialItem, which can be set as the item itself or by its id.
 */
package de.ralvoria.bedwars.api.game.shop.product;

import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;

public interface SpecialItemShopProduct extends ItemShopProduct {

	SpecialItem getSpecialItem();

	String getSpecialItemId();

	void setSpecialItem(SpecialItem specialItem);

	void setSpecialItemId(String specialItemId);
}
