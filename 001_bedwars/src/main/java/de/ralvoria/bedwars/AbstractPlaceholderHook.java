/*
 * Base for placeholder backends: subclasses store, remove and resolve placeholder definitions.
 * Enable seeds that store from the stat-set registry, adding a value placeholder and a top-list
 * placeholder for each stat set.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public abstract class AbstractPlaceholderHook extends PluginHookBase {

    public abstract String replacePlaceholders(Player player, String text);

    public abstract void addPlaceholder(PlaceholderDefinition placeholder);

    public abstract void removePlaceholder(PlaceholderDefinition placeholder);

    public abstract void resetPlaceholders();

    public abstract Collection<PlaceholderDefinition> getRegisteredPlaceholders();

    @Override
    public void enable(Plugin plugin) {
        // initialize internal placeholders
        for (PlayerStatSet statSet: Registries.statSets.getValues()) {
            // general
            addPlaceholder(new PlayerStatPlaceholder(statSet));
            addPlaceholder(new PlayerStatTopPlaceholder(statSet));

            // aliases
            if (statSet.getId().contains("bedwars:")) {
                // Only the first "bedwars:" is cut. An id such as "bedwars:kills" is therefore
                // also served under the alias "kills", next to its full id.
                final String alias = statSet.getId().replaceFirst("bedwars:", "");

                addPlaceholder(new PlayerStatPlaceholder(statSet, alias));
                addPlaceholder(new PlayerStatTopPlaceholder(statSet, alias));
            }
        }
    }
}
