/*
 * Base for per-team placeholders: a team constant named LIGHT_BLUE with "size" gets
 * "team-lightblue-size", then "playerarena-team-lightblue-size".
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;

public abstract class TeamPlaceholder extends PlayerArenaPlaceholder {

	protected final Team team;

	public TeamPlaceholder(Team team, String identifier){
		super("team-" + team.name().toLowerCase().replace("_", "") + "-" + identifier);

		this.team = team;
	}
}
