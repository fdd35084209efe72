/*
 * Serves the plugin's placeholders through PlaceholderAPI by registering one expansion under the
 * mbedwars identifier. The expansion looks definitions up in a concurrent map keyed by lower-cased
 * identifier. Adds, removes and resets on the hook all go to that map, and PlaceholderAPI resolves
 * each request through onPlaceholderRequest.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PlaceholderApiHook extends AbstractPlaceholderHook {

    private PlaceholderApiExpansion expansion;

    @Override
    public void enable(Plugin plugin) {
        // Must be created before super.enable, which adds the stat placeholders through
        // addPlaceholder and so needs the expansion.
        expansion = new PlaceholderApiExpansion();

        // A failed registration is only logged; placeholders are still added to the expansion
        // afterwards.
        if (!expansion.register())
            Logger.warn("Failed to hook into PlaceholderAPI (already registered?)");

        super.enable(plugin);
    }

    @Override
    public void onDisable() {
        expansion.unregister();
    }

    @Override
    public HookType getType() {
        return HookType.Placeholder_PlaceholderAPI;
    }

    @Override
    public String replacePlaceholders(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    @Override
    public void addPlaceholder(PlaceholderDefinition placeholder) {
        expansion.addPlaceholder(placeholder);
    }

    @Override
    public void removePlaceholder(PlaceholderDefinition placeholder) {
        expansion.removePlaceholder(placeholder);
    }

    @Override
    public void resetPlaceholders() {
        // Unregisters the expansion before clearing it, then registers it again so that
        // placeholders added later are served.
        expansion.unregister();
        expansion.clearPlaceholders();
        expansion.register();
    }

    @Override
    public Collection<PlaceholderDefinition> getRegisteredPlaceholders() {
        // A live view of the map values, so callers that remove while iterating must copy it
        // first.
        return expansion.placeholders.values();
    }

    static class PlaceholderApiExpansion extends PlaceholderExpansion {

        private final Map<String, PlaceholderDefinition> placeholders = new ConcurrentHashMap<>(); // ID -> Def

        private PlaceholderApiExpansion() {}

        @Nullable
        public String getRequiredPlugin() {
            return MBedwars.instance.getName();
        }

        public String getAuthor() {
            return "Example Plugin Team";
        }

        public String getIdentifier() {
            return "mbedwars";
        }

        public String getVersion() {
            return MBedwars.getVersion();
        }

        /**
         * Keeps PlaceholderAPI from dropping the expansion when PlaceholderAPI reloads.
         */
        public boolean persist() {
            return true;
        }

        public List<String> getPlaceholders() {
            return new ArrayList<>(placeholders.keySet());
        }

        public String onPlaceholderRequest(Player player, String id) {
            // Lower-casing the requested id matches the lower-cased keys, so lookups ignore case;
            // an unknown id yields null, which PlaceholderAPI treats as not handled.
            final PlaceholderDefinition placeholder = placeholders.get(id.toLowerCase());

            if (placeholder == null)
                return null;

            // A global definition requested without a player gets this text instead of a call to
            // getValue.
            if (placeholder.isGlobal() && player == null)
                return "Missing player info";

            return placeholder.getValue(player);
        }

        public void addPlaceholder(PlaceholderDefinition placeholder) {
            // A second definition with the same identifier, ignoring case, replaces the first.
            placeholders.put(placeholder.getIdentifier().toLowerCase(), placeholder);
        }

        public void removePlaceholder(PlaceholderDefinition placeholder) {
            // Two-argument remove deletes only if the key still maps to an equal definition, so a
            // replacement registered under that id stays.
            placeholders.remove(placeholder.getIdentifier().toLowerCase(), placeholder);
        }

        public void clearPlaceholders() {
            placeholders.clear();
        }
    }
}
