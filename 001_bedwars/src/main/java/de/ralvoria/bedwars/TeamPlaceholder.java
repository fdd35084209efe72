/*
 * Base for placeholders about one fixed team inside the player's arena.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;

public abstract class TeamPlaceholder extends PlayerArenaPlaceholder {

	protected final Team team;

	public TeamPlaceholder(Team team, String key) {
		// Example: a team constant named X_Y with key "size" yields "playerarena-team-xy-size".
		super("team-" + team.name().toLowerCase().replace("_", "") + "-" + key);

		this.team = team;
	}
}
