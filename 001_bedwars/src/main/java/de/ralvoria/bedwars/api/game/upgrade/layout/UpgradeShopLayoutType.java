package de.ralvoria.bedwars.api.game.upgrade.layout;

import de.ralvoria.bedwars.api.unsafe.UpgradeShopLayoutTypeWrapper;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public enum UpgradeShopLayoutType {
	NORMAL,
	NORMALV2,
	HYPIXEL,
	HYPIXELV2,
	PLUGIN;

	// set by the plug-in when it registers its layouts; stays null for PLUGIN
	private UpgradeShopLayoutTypeWrapper wrapper;

	/**
	 * The layout the plug-in ships for this type; null for PLUGIN (layouts of other plug-ins).
	 */
	@Nullable
	public UpgradeShopLayout getLayout(){
		// Gives null instead of throwing when no wrapper is set, as for PLUGIN.
		return this.wrapper != null ? this.wrapper.getLayout() : null;
	}
}
