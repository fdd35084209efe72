/*
 * Base for upgrade shop layouts that adds a helper for reading an item from a configuration key.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutHandler;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public abstract class UpgradeShopLayoutBase implements UpgradeShopLayoutHandler {

    /**
     * Returns def when the key is absent or the text cannot be parsed; a parse failure is also
     * logged as a warning.
     */
    protected ItemStack readItemStack(ConfigurationSection cfg, String key, ItemStack def) {
        final String text = cfg.getString(key);

        if (text == null)
            return def;

        final ItemStack stack = ItemUtils.parseItem(text);

        if (stack == null) {
            Logger.warn("Failed to parse ItemStack \"" + text + "\"", "Shop Layout Properties");
            return def;
        } else
            return stack;
    }

}
