/*
 * Gives the player's team chat color as text, or the configured no-team color when the arena has
 * the player in no team.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.entity.Player;

public class CurrentTeamColorPlaceholder extends PlayerArenaPlaceholder {

	public CurrentTeamColorPlaceholder(){
		super("current-team-color");
	}

	@Override
	protected String compute(Player player, Arena arena){
		final Team team = arena.getPlayerTeam(player);

		// Concatenating with "" turns the color into its string form.
		return team != null ? "" + team.getBungeeChatColor(): ConfigValue.placeholderapi_no_team_color;
	}
}
