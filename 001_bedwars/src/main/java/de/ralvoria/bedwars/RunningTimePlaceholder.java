/*
 * Shows how long the player's arena game has run, as a clock, while running or in the end lobby;
 * any other status shows zero.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

import org.bukkit.entity.Player;

public class RunningTimePlaceholder extends PlayerArenaPlaceholder {

	public RunningTimePlaceholder() {
		super("running-time");
	}

	@Override
	protected String computeValue(Player p, Arena2 arena) {
		final ArenaStatus status = arena.getStatus();
		int time = 0;

		if (status == ArenaStatus.RUNNING || status == ArenaStatus.END_LOBBY)
			time = (int) arena.getRemote().getRunningTime().getSeconds();

		return NumberFormatter.formatClock(time);
	}
}
