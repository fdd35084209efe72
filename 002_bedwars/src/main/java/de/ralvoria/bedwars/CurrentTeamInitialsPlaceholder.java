/*
 * Gives the initials of the player's team in their current arena, or an empty string when the
 * player has no team there.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.entity.Player;

public class CurrentTeamInitialsPlaceholder extends PlayerArenaPlaceholder {

	public CurrentTeamInitialsPlaceholder(){
		super("current-team-initials");
	}

	@Override
	protected String compute(Player player, Arena arena){
		final Team team = arena.getPlayerTeam(player);

		return team != null ? team.getInitials(): "";
	}
}
