/*
 * Gives the display name of the player's team, rendered for that player, or an empty string when
 * they have no team.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;

import org.bukkit.entity.Player;

public class CurrentTeamPlaceholder extends PlayerArenaPlaceholder {

	public CurrentTeamPlaceholder() {
		super("current-team");
	}

	@Override
	protected String computeValue(Player p, Arena2 arena) {
		final Team t = arena.getPlayerTeams().getPlayerTeam(p);

		return t != null ? t.getDisplayName(p) : "";
	}
}
