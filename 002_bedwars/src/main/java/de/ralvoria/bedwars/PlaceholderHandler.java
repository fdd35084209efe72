/*
 * Base for placeholder back ends. On enable it registers a player stat placeholder and a game
 * stats placeholder for each registered stat set. For ids containing "bedwars:" it also adds a
 * second pair keyed without that prefix. Subclasses store and resolve the placeholders.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public abstract class PlaceholderHandler extends HookBase {

	@Override
	public void enable(final Plugin plugin){
		for (final PlayerStatSet stats:Registries.PlayerStatSetParser.getAll()) {
			this.addPlaceholder(new PlayerStatPlaceholder(stats));
			this.addPlaceholder(new StatsPlaceholder(stats));

			// Example: id "bedwars:kills" registers under that id and again under "kills";
			// replaceFirst strips only the first occurrence.
			if (stats.getId().contains("bedwars:")) {
				this.addPlaceholder(new PlayerStatPlaceholder(stats, stats.getId().replaceFirst("bedwars:", "")));
				this.addPlaceholder(new StatsPlaceholder(stats, stats.getId().replaceFirst("bedwars:", "")));
			}
		}
	}

	public abstract String replacePlaceholders(final Player player, final String s);
	public abstract void addPlaceholder(final Placeholder placeholder);
	public abstract void removePlaceholder(final Placeholder placeholder);
	public abstract void clearPlaceholders();
	public abstract Collection<Placeholder> getPlaceholders();
}
