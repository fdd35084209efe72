// Stand-in for the PlaceholderAPI plug-in's API (not served here).
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public String getRequiredPlugin() {
        return null;
    }

    public boolean persist() {
        return false;
    }

    /** Registers this expansion with PlaceholderAPI; false when it isn't running or the identifier is taken. */
    public boolean register() {
        final PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.getInstance();
        return plugin != null && plugin.register(this);
    }

    public boolean unregister() {
        final PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.getInstance();
        return plugin != null && plugin.unregister(this);
    }

    /** The value of the placeholder %IDENTIFIER_PARAMS% for the player (null when offline), or null for none. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
