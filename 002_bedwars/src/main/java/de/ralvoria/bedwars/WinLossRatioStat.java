/*
 * Computes the win/loss ratio on demand from the stored wins and losses and formats it as a
 * decimal.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStats;

import org.bukkit.command.CommandSender;

public class WinLossRatioStat extends StatType {

	@Override
	public String getId() {
		return "bedwars:wl";
	}
	
	@Override
	public String getName(CommandSender forPlayer) {
		return MessageBuilder.ofConfig(Message.Stat_Default_WL)
				.done(forPlayer);
	}

	@Override
	public String getDisplayedValue(PlayerStats stats) {
		return formatDouble(getValue(stats).doubleValue());
	}

	@Override
	public Number getValue(PlayerStats stats) {
		final double wins = stats.get("bedwars:wins").doubleValue();
		final double loses = stats.get("bedwars:loses").doubleValue();
		
		// With zero losses the ratio falls back to the raw win count, avoiding division by zero.
		// For example, 5 wins and 0 losses gives 5, while 6 wins and 4 losses gives 1.5.
		if(loses == 0)
			return wins;

		final double ratio = wins / loses;
		
		return (Number) ratio;
	}
}
