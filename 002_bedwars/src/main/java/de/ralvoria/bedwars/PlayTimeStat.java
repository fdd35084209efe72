/*
 * Defines the play-time statistic. It reads the count stored under "bedwars:play_time", shows it
 * formatted as a duration, and when it writes a non-game stats object it mirrors the change into
 * the matching game stats.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStats;

import org.bukkit.command.CommandSender;

public class PlayTimeStat extends StatDefinition {

	@Override
	public String getId() {
		return "bedwars:play_time";
	}
	
	@Override
	public String getName(CommandSender forPlayer) {
		return Message.of(MessageKey.Stat_Default_PlayTime)
				.done(forPlayer);
	}

	@Override
	public String getDisplayedValue(PlayerStats stats) {
		return NumberUtil.formatDuration(stats.get("bedwars:play_time").longValue());
	}

	@Override
	public Number getValue(PlayerStats stats) {
		return stats.get("bedwars:play_time");
	}

	@Override
	public void setValue(PlayerStats stats, Number newValue) {
		// Outside game stats, the difference from the previous value is added to the game stats,
		// so the per-game counter grows by the same amount. For example, old 100 and new 160 adds
		// 60 there.
		if(!stats.isGameStats()){
			final Number old = stats.set("bedwars:play_time", newValue);

			stats.getGameStats().add("bedwars:play_time", newValue.longValue() - old.longValue());
		}else
			stats.set("bedwars:play_time", newValue);
	}
}
