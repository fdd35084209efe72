/*
 * Gives the initials of the player's team in their current arena, or an empty string when the
 * player belongs to no team.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;

import org.bukkit.entity.Player;

public class CurrentTeamInitialsPlaceholder extends PlayerArenaPlaceholder {

	public CurrentTeamInitialsPlaceholder() {
		super("current-team-initials");
	}

	@Override
	protected String computeValue(Player p, Arena2 arena) {
		final Team t = arena.getPlayerTeams().getPlayerTeam(p);

		return t != null ? t.getInitials() : "";
	}
}
