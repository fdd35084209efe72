/*
 * Provides the win/loss ratio as a stat derived from the stored win and loss counters, and formats
 * it as a double.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStats;

import org.bukkit.command.CommandSender;

public class WinLossStat extends StatType {

	@Override
	public String getId() {
		return "bedwars:wl";
	}

	@Override
	public String getName(CommandSender sender) {
		return MessageBuilder.ofConfig(Message.Stat_Default_WL).done(sender);
	}

	@Override
	public String getDisplayedValue(PlayerStats stats) {
		return formatValue(getValue(stats));
	}

	@Override
	public String formatValue(Number value) {
		return formatDouble(value.doubleValue());
	}

	@Override
	public Number getValue(PlayerStats stats) {
		final double wins = stats.get("bedwars:wins").doubleValue();
		final double loses = stats.get("bedwars:loses").doubleValue();

		// With zero losses the win count is returned instead of dividing, so 4 wins and 0 losses
		// shows 4, while 4 and 8 shows 0.5.
		if (loses == 0)
			return wins;
		else
			return wins / loses;
	}
}
