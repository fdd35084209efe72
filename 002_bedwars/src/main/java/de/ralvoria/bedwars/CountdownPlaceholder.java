/*
 * Shows the arena countdown as a clock. It uses the remaining time while running or in the end
 * lobby, the lobby countdown in the lobby, and 0 for any other status.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.entity.Player;

public class CountdownPlaceholder extends PlayerArenaPlaceholder {

	public CountdownPlaceholder(){
		super("countdown");
	}

	@Override
	protected String compute(Player player, Arena arena){
		final ArenaStatus status = arena.getStatus();
		int time = 0;

		if(status == ArenaStatus.RUNNING || status == ArenaStatus.END_LOBBY)
			time = arena.remainingTime;
		else if(status == ArenaStatus.LOBBY){
			// A lobby with no active countdown shows the literal text "Waiting" instead of a
			// clock.
			if(arena.lobbyCountdown == null)
				return "Waiting";

			time = (int) arena.lobbyCountdown.getValue();
		}

		return NumberUtil.formatClock(time);
	}
}
