/*
 * Shows how many players of one team are in the player's current arena, under key "size".
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;

import org.bukkit.entity.Player;

public class TeamPlayerCountPlaceholder extends TeamPlaceholder {

	public TeamPlayerCountPlaceholder(Team team) {
		super(team, "size");
	}

	@Override
	protected String computeValue(Player p, Arena2 arena) {
		return NumberFormatter.formatNumber(arena.getPlayerTeams().getTeamPlayers(team).size());
	}
}
