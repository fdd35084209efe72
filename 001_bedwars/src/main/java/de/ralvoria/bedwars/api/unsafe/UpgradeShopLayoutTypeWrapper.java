package de.ralvoria.bedwars.api.unsafe;

import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;

/**
 * What an {@link de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutType} needs from the
 * plug-in.
 */
public interface UpgradeShopLayoutTypeWrapper {
	
	/**
	 * The layout this type stands for, as the plug-in provides it.
	 */
	UpgradeShopLayout getLayout();
}
