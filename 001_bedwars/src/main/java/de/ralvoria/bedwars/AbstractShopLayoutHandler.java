/*
 * Base for shop layout handlers that reads optional item and enum values from a configuration
 * section. Whenever a key is absent or its value cannot be parsed, it falls back to the supplied
 * default, and a parse failure also logs a warning.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutHandler;

import java.util.Arrays;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public abstract class AbstractShopLayoutHandler implements ShopLayoutHandler {

	protected ItemStack readItemStack(final ConfigurationSection config, final String key, final ItemStack def) {
		final String string = config.getString(key);

		if (string == null)
			return def;

		final ItemStack stack = ItemUtils.parseItem(string);

		if (stack == null) {
			Logger.warn("Failed to parse ItemStack \"" + string + "\"", "Shop Layout Properties");
			return def;
		}

		return stack;
	}

	protected <T extends Enum<T>> T readEnum(final ConfigurationSection config, final String key, final Class<T> enumClass, final T def) {
		final String value = config.getString(key);

		if (value == null)
			return def;

		// Normalizes how the value is spelled, so "light blue" or "light-blue" both become
		// LIGHT_BLUE. The English locale keeps upper-casing independent of the server's default
		// locale.
		final String newValue = value.toUpperCase(Locale.ENGLISH)
				.replaceAll("[ -]", "_");

		try {
			return Enum.valueOf(enumClass, newValue);
		}catch(IllegalArgumentException e) {
			// The warning shows the normalized string, not the raw config text, followed by every
			// constant of the enum.
			Logger.warn("Failed to parse Enum \"" + newValue + "\". Available options: " + Arrays.toString(enumClass.getEnumConstants()), "Shop Layout Properties");
			return def;
		}
	}
}
