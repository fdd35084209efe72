package de.ralvoria.bedwars.api.player;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * A kind of stat that is shown to players and by which they can be ranked.
 */
public interface PlayerStatSet {
	
	/**
	 * The namespaced id, e.g. "bedwars:kills".
	 */
	String getId();
	
	Plugin getPlugin();
	
	String getName(@Nullable CommandSender sender);
	
	String getDisplayedValue(PlayerStats stats);
	
	Number getValue(PlayerStats stats);
	
	void setValue(PlayerStats stats, Number value);
	
	/**
	 * Adds to the current value. The sum is a whole number unless one of both is a decimal one.
	 */
	default void addValue(PlayerStats stats, Number value){
		final Number current = getValue(stats);
		
		// A null current value is replaced by the given one as it is. Otherwise, e.g. 3 + 0.5
		// gives the double 3.5 and 3 + 2 gives the long 5. Integer, Short and Byte inputs come
		// back as long.
		if(current == null)
			setValue(stats, value);
		else if(isDecimal(current) || isDecimal(value))
			setValue(stats, current.doubleValue() + value.doubleValue());
		else
			setValue(stats, current.longValue() + value.longValue());
	}
	
	private static boolean isDecimal(Number number){
		return number instanceof Double || number instanceof Float;
	}
}
