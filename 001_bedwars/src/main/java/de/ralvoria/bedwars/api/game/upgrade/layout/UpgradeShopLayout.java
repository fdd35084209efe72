/*
 * A named upgrade shop layout of an UpgradeShopLayoutType, owned by a plug-in, whose handler
 * builds the GUI.
 */
package de.ralvoria.bedwars.api.game.upgrade.layout;

import org.bukkit.plugin.Plugin;

public interface UpgradeShopLayout {

	UpgradeShopLayoutType getType();

	String getName();

	boolean isBeta();

	Plugin getPlugin();

	UpgradeShopLayoutHandler getHandler();
}
