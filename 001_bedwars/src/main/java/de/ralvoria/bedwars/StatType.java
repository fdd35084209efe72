package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStats;
import de.ralvoria.bedwars.api.player.PlayerStatSet;

import org.bukkit.plugin.Plugin;

/**
 * Base of the stat sets that the plug-in itself registers. A stat is stored under its id unless
 * the subclass reads (and writes) it otherwise.
 */
public abstract class StatType implements PlayerStatSet {

	@Override
	public Plugin getPlugin(){
		return MBedwars.instance;
	}

	@Override
	public String getDisplayedValue(PlayerStats stats){
		return formatValue(getValue(stats));
	}

	/**
	 * Formats a value of this stat for display: whole numbers without decimals, others with two.
	 */
	public String formatValue(Number value){
		// Only Double and Float keep decimals. Any other Number goes through longValue, so a
		// BigDecimal of 2.9 shows as 2.
		if(value instanceof Double || value instanceof Float)
			return formatDouble(value.doubleValue());

		return NumberFormatter.formatNumber(value.longValue());
	}

	@Override
	public Number getValue(PlayerStats stats){
		// Read under the stat's id; a subclass that stores the stat elsewhere has to override both
		// this and setValue.
		return stats.get(getId());
	}

	@Override
	public void setValue(PlayerStats stats, Number value){
		stats.set(getId(), value);
	}

	/**
	 * Rounds to two decimals, e.g. 2.456 gives "2.46".
	 */
	protected static String formatDouble(double value){
		// Rounds the value times 100, so 2.456 becomes 246 and then 2.46 before it is formatted.
		return NumberFormatter.formatNumber(Math.round(value * 100D) / 100D);
	}
}
