package de.ralvoria.bedwars.api.game.specialitem;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Locale;

public enum SpecialItemType {
	TELEPORTER,
	MINI_SHOP,
	RESCUE_PLATFORM,
	TNT_SHEEP,
	MAGNETIC_SHOES,
	TRAP,
	BRIDGE,
	GUARD_DOG,
	TRACKER,
	FIREBALL,
	MAGIC_MILK,
	PLUGIN;

	/** The plug-in's own item of this type, set when it is registered (DefaultSpecialItem). */
	private SpecialItem item;

	/**
	 * The id of the plug-in's own special item of this type; null for PLUGIN (items of other
	 * plug-ins have their own ids).
	 */
	@Nullable
	public String getId(){
		// Locale.ENGLISH keeps ids the same whatever the server's default locale; e.g. MINI_SHOP
		// gives mini_shop and MAGIC_MILK gives magic_milk.
		return this == PLUGIN ? null : name().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * The registered special item of this type; null for PLUGIN or when it isn't registered.
	 */
	@Nullable
	public SpecialItem getItem(){
		return this.item;
	}
}
