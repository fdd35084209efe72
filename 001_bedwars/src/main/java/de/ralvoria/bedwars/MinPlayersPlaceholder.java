/*
 * Shows the formatted minimum player count of the bound arena, or of the player's current one,
 * under key "minplayers".
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;

public class MinPlayersPlaceholder extends ArenaPlaceholder {

	public MinPlayersPlaceholder(RemoteArena arena) {
		super(arena, "minplayers");
	}

	@Override
	protected String computeValue(Player p, RemoteArena arena) {
		return NumberFormatter.formatNumber(arena.getMinPlayers());
	}
}
