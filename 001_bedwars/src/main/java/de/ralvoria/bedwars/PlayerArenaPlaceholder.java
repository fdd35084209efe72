/*
 * Base for placeholders about the arena the player is in. The identifier gets a "playerarena-"
 * prefix. Subclasses compute a value only when findArenaOfPlayer returns an arena; otherwise the
 * configured not-inside-arena text is returned.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;

public abstract class PlayerArenaPlaceholder extends PlaceholderDefinition {

	public PlayerArenaPlaceholder(String key) {
		super("playerarena-" + key);
	}

	@Override
	public boolean isGlobal() {
		return true;
	}

	@Override
	public String getValue(Player p) {
		final Arena2 arena = ServiceRegistry.arenaManager.findArenaOfPlayer(p, true);

		if (arena != null)
			return computeValue(p, arena);
		else
			return Config2.placeholderapi_not_inside_arena;
	}

	protected abstract String computeValue(Player p, Arena2 arena);
}
