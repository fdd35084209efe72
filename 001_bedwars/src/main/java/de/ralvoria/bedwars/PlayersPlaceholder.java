/*
 * Shows the formatted current player count of the bound arena, or of the player's arena when none
 * is bound.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class PlayersPlaceholder extends ArenaPlaceholder {

	public PlayersPlaceholder(RemoteArena arena) {
		super(arena, "players");
	}

	@Override
	protected String computeValue(Player p, RemoteArena arena) {
		return NumberFormatter.formatNumber(arena.getPlayersCount());
	}
}
