/*
 * A shop layout as registered: its type, name, owning plugin and the handler that does the work.
 */
package de.ralvoria.bedwars.api.game.shop.layout;

import org.bukkit.plugin.Plugin;

public interface ShopLayout {

	ShopLayoutType getType();

	String getName();

	boolean isBeta();

	Plugin getPlugin();

	ShopLayoutHandler getHandler();
}
