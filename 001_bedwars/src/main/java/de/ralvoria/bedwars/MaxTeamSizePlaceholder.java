/*
 * Shows an arena's players-per-team value under key "teamsize", formatted through Helper rather
 * than NumberFormatter.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.tools.Helper;

import org.bukkit.entity.Player;

public class MaxTeamSizePlaceholder extends ArenaPlaceholder {

	public MaxTeamSizePlaceholder(RemoteArena arena) {
		super(arena, "teamsize");
	}

	@Override
	protected String computeValue(Player p, RemoteArena arena) {
		return Helper.get().formatNumber(arena.getPlayersPerTeam());
	}
}
