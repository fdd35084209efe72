/*
 * Shows the configured destroyed or alive bed text for one fixed team in the player's arena.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;

import org.bukkit.entity.Player;

public class TeamBedStatusPlaceholder extends TeamPlaceholder {

	public TeamBedStatusPlaceholder(Team team) {
		super(team, "status");
	}

	@Override
	protected String computeValue(Player p, Arena2 arena) {
		// A team counts as destroyed when its bed was destroyed or when the arena has no bed
		// location for that team.
		final boolean bedDestroyed = arena.getBedStates().getBedDestroyedTeams().contains(team) || arena.getBedStates().getBedLocation(team) == null;

		return bedDestroyed ? MessageBuilder.ofConfig(Message.Scoreboard_BedState_Destroyed).done(p) : MessageBuilder.ofConfig(Message.Scoreboard_BedState_Alive).done(p);
	}
}
