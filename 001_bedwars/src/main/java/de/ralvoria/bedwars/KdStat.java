/*
 * Provides the regular kill/death ratio as a stat derived from the stored kill and death counters,
 * and formats it as a double.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStats;

import org.bukkit.command.CommandSender;

public class KdStat extends StatType {

	@Override
	public String getId() {
		return "bedwars:kd";
	}

	@Override
	public String getName(CommandSender sender) {
		return MessageBuilder.ofConfig(Message.Stat_Default_KD).done(sender);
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
		final double kills = stats.get("bedwars:kills").doubleValue();
		final double deaths = stats.get("bedwars:deaths").doubleValue();

		// With zero deaths the kill count is returned instead of dividing, so 5 kills and 0 deaths
		// gives 5, while 5 and 4 gives 1.25.
		if (deaths == 0)
			return kills;
		else
			return kills / deaths;
	}
}
