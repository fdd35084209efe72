// Stand-in for the PlaceholderAPI plug-in's API (not served here).
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    /** %IDENTIFIER_PARAMS% */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_ ]+)_([^% ]+)%");

    private PlaceholderAPI() {
    }

    /**
     * The text with each placeholder %IDENTIFIER_PARAMS% of a registered expansion replaced by the expansion's
     * answer for the player; placeholders without an expansion or an answer stay as they are.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        final PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.getInstance();
        if (text == null || plugin == null)
            return text;
        final Player online = player != null ? player.getPlayer() : null;
        final Matcher m = PLACEHOLDER.matcher(text);
        final StringBuffer result = new StringBuffer();
        while (m.find()) {
            final PlaceholderExpansion expansion = plugin.getExpansion(m.group(1));
            final String value = expansion != null ? expansion.onPlaceholderRequest(online, m.group(2)) : null;
            m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(result);
        return result.toString();
    }
}
