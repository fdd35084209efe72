/*
 * An item product tied to a spawner DropType, which can be changed.
 */
package de.ralvoria.bedwars.api.game.shop.product;

import de.ralvoria.bedwars.api.game.spawner.DropType;

public interface SpawnerItemShopProduct extends ItemShopProduct {

	DropType getDropType();

	void setDropType(DropType dropType);
}
