/*
 * Common base for placeholders: it keeps an identifier fixed at construction and declares a global
 * flag plus a per-player value.
 */
package de.ralvoria.bedwars;

import lombok.Getter;

import org.bukkit.entity.Player;

@Getter
public abstract class PlaceholderDefinition {

	private final String identifier;

	public PlaceholderDefinition(String identifier) {
		this.identifier = identifier;
	}

	public abstract boolean isGlobal();

	public abstract String getValue(Player p);
}
