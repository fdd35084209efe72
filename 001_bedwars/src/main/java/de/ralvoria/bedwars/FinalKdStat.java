/*
 * Provides the final kill/death ratio as a stat derived from the stored final kill and final death
 * counters, and formats it with the shared double formatter.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStats;

import org.bukkit.command.CommandSender;

public class FinalKdStat extends StatType {

	@Override
	public String getId() {
		return "bedwars:final_kd";
	}

	@Override
	public String getName(final CommandSender sender) {
		return MessageBuilder.ofConfig(Message.Stat_Default_Final_KD).done(sender);
	}

	@Override
	public String getDisplayedValue(final PlayerStats stats) {
		return formatValue(getValue(stats));
	}

	@Override
	public String formatValue(final Number value) {
		return formatDouble(value.doubleValue());
	}

	@Override
	public Number getValue(final PlayerStats stats) {
		final double kills = stats.get("bedwars:final_kills").doubleValue();
		final double deaths = stats.get("bedwars:final_deaths").doubleValue();

		// A player with no final deaths gets their kill count instead of a division by zero, so 7
		// kills and 0 deaths gives 7, while 7 and 2 gives 3.5.
		if (deaths == 0)
			return kills;
		else
			return kills / deaths;
	}
}
