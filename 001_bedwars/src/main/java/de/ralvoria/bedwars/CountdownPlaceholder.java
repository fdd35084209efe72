/*
 * Formats the player's arena countdown as a clock: time left while running or in the end lobby,
 * the lobby timer's value in the lobby, and "Waiting" when the lobby has no timer yet.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

import org.bukkit.entity.Player;

public class CountdownPlaceholder extends PlayerArenaPlaceholder {

	public CountdownPlaceholder() {
		super("countdown");
	}

	@Override
	protected String computeValue(Player p, Arena2 arena) {
		final ArenaStatus status = arena.getStatus();
		// Any other status keeps zero and is formatted as such.
		int time = 0;

		if (status == ArenaStatus.RUNNING || status == ArenaStatus.END_LOBBY)
			time = arena.getTimeLeft();
		else if (status == ArenaStatus.LOBBY) {
			if (arena.getLobbyTimer() == null)
				return "Waiting";
			else
				time = (int) arena.getLobbyTimer().getValue();
		}

		return NumberFormatter.formatClock(time);
	}
}
