/*
 * Gives the chat color of the player's team in their arena as a string, or the configured no-team
 * color when the player has no team.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;

import org.bukkit.entity.Player;

public class CurrentTeamColorPlaceholder extends PlayerArenaPlaceholder {

	public CurrentTeamColorPlaceholder() {
		super("current-team-color");
	}

	@Override
	protected String computeValue(Player p, Arena2 arena) {
		final Team t = arena.getPlayerTeams().getPlayerTeam(p);

		return t != null ? ("" + t.getBungeeChatColor()) : Config2.placeholderapi_no_team_color;
	}
}
