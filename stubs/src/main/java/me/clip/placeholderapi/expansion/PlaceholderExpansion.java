// Stand-in for the PlaceholderAPI plug-in's API (not served here).
package me.clip.placeholderapi.expansion;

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

    public boolean register() {
        return false;
    }

    public boolean unregister() {
        return false;
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
