/*
 * Shows how long the arena has been running as a clock, in whole seconds, while running or in the
 * end lobby; every other status shows 0.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.entity.Player;

public class RunningTimePlaceholder extends PlayerArenaPlaceholder {

	public RunningTimePlaceholder(){
		super("running-time");
	}

	@Override
	protected String compute(Player player, Arena arena){
		final ArenaStatus status = arena.getStatus();
		int time = 0;

		if(status == ArenaStatus.RUNNING || status == ArenaStatus.END_LOBBY)
			time = (int) arena.getApiArena().getRunningTime().getSeconds();

		return NumberUtil.formatClock(time);
	}
}
