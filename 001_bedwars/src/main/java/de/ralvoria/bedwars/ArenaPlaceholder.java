/*
 * Base for placeholders bound either to one named arena or, with a null arena, to whichever arena
 * the player is currently in; subclasses only turn a remote arena view into text.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import lombok.Getter;

import org.bukkit.entity.Player;

@Getter
public abstract class ArenaPlaceholder extends PlaceholderDefinition {

	private final RemoteArena arena;

	public ArenaPlaceholder(RemoteArena arena, String key) {
		// Example: arena "castle" with key "players" gives "arena-castle-players"; a null arena
		// with the same key gives "playerarena-players".
		super((arena != null ? ("arena-" + arena.getName()) : "playerarena") + "-" + key);
		this.arena = arena;
	}

	@Override
	public boolean isGlobal() {
		return arena == null;
	}

	@Override
	public String getValue(Player p) {
		if (arena != null)
			return computeValue(p, arena);

		final Arena2 playerArena = ServiceRegistry.arenaManager.findArenaOfPlayer(p, true);

		if (playerArena != null)
			return computeValue(p, playerArena.getRemote());
		else
			return Config2.placeholderapi_not_inside_arena;
	}

	protected abstract String computeValue(Player p, RemoteArena arena);
}
