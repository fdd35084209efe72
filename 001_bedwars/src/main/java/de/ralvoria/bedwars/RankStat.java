/*
 * Reports a player's rank. The value is read from and written to a cached rank key rather than
 * computed here, and it is shown as an integer.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStats;

import org.bukkit.command.CommandSender;

public class RankStat extends StatType {

	@Override
	public String getId() {
		return "bedwars:rank";
	}

	@Override
	public String getName(CommandSender sender) {
		return MessageBuilder.ofConfig(Message.Stat_Default_Rank).done(sender);
	}

	@Override
	public String getDisplayedValue(PlayerStats stats) {
		return formatValue(stats.get("bedwars:cache_rank"));
	}

	@Override
	public String formatValue(Number value) {
		// Any fractional part is dropped by intValue before formatting.
		return NumberFormatter.formatNumber(value.intValue());
	}

	@Override
	public Number getValue(PlayerStats stats) {
		return stats.get("bedwars:cache_rank");
	}

	@Override
	public void setValue(PlayerStats stats, Number value) {
		stats.set("bedwars:cache_rank", value);
	}
}
