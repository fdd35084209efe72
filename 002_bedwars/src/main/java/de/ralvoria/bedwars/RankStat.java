/*
 * Reports the player's rank as a statistic. The value is read from and written to the cached entry
 * "bedwars:cache_rank", not the id "bedwars:rank" that getId returns.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStats;

import org.bukkit.command.CommandSender;

public class RankStat extends StatDefinition {

	@Override
	public String getId() {
		return "bedwars:rank";
	}
	
	@Override
	public String getName(CommandSender forPlayer) {
		return Message.of(MessageKey.Stat_Default_Rank)
				.done(forPlayer);
	}
	
	@Override
	public String getDisplayedValue(PlayerStats stats) {
		// The stored number is cut to an int before formatting, so a fractional cached value shows
		// only its whole part.
		return NumberUtil.formatNumber(stats.get("bedwars:cache_rank").intValue());
	}

	@Override
	public Number getValue(PlayerStats stats) {
		return stats.get("bedwars:cache_rank");
	}

	@Override
	public void setValue(PlayerStats stats, Number newValue) {
		stats.set("bedwars:cache_rank", newValue);
	}
}
