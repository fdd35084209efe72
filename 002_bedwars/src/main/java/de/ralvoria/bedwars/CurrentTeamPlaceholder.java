/*
 * Gives the display name of the player's team, built for that player, or an empty string when the
 * player has no team in the arena.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.entity.Player;

public class CurrentTeamPlaceholder extends PlayerArenaPlaceholder {

	public CurrentTeamPlaceholder(){
		super("current-team");
	}

	@Override
	protected String compute(Player player, Arena arena){
		final Team team = arena.getPlayerTeam(player);

		return team != null ? team.getDisplayName(player): "";
	}
}
