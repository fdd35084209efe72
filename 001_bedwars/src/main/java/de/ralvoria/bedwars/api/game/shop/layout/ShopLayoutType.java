package de.ralvoria.bedwars.api.game.shop.layout;

import de.ralvoria.bedwars.api.unsafe.ShopLayoutTypeWrapper;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public enum ShopLayoutType {
	NORMAL,
	HYPIXEL,
	HIVEMC,
	GOMMEHD,
	REWINSIDE,
	MINESUCHT,
	BERGWERKLABS,
	HYPIXEL_V2,
	PLUGIN;

	// set by the plug-in when it registers its layouts; stays null for PLUGIN
	private ShopLayoutTypeWrapper wrapper;

	/**
	 * The layout the plug-in ships for this type; null for PLUGIN (layouts of other plug-ins).
	 */
	@Nullable
	public ShopLayout getLayout(){
		// Null for any type whose wrapper has not been set, not only PLUGIN, so callers must
		// handle null.
		return this.wrapper != null ? this.wrapper.getLayout() : null;
	}
}
