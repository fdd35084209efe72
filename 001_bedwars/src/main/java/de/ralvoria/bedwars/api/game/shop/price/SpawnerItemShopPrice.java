/*
 * An item price tied to a spawner DropType, which can be changed.
 */
package de.ralvoria.bedwars.api.game.shop.price;

import de.ralvoria.bedwars.api.game.spawner.DropType;

public interface SpawnerItemShopPrice extends ItemShopPrice {

	DropType getDropType();

	void setDropType(DropType dropType);
}
