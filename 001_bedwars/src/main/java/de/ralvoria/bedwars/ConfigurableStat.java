package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStats;

import org.bukkit.command.CommandSender;

/**
 * A plain counter stat, stored under its id and named by a configurable message.
 */
public class ConfigurableStat extends StatType {

	private final String id;
	private final Message name;

	public ConfigurableStat(String id, Message name){
		this.id = id;
		this.name = name;
	}

	@Override
	public String getId(){
		return this.id;
	}

	@Override
	public String getName(CommandSender sender){
		return MessageBuilder.ofConfig(this.name).done(sender);
	}

	@Override
	public void setValue(PlayerStats stats, Number value){
		// For all-time stats the change is mirrored into the game stats as a difference, so
		// setting 5 over an old 3 adds 2 there.
		if(!stats.isGameStats()){
			final Number old = stats.set(this.id, value);

			// When either side is a Float or Double the difference is a double, so setting 2.5
			// over 1 adds 1.5. Otherwise longs keep it whole.
			if(isDecimal(value) || isDecimal(old))
				stats.getGameStats().add(this.id, value.doubleValue() - old.doubleValue());
			else
				stats.getGameStats().add(this.id, value.longValue() - old.longValue());
		}else
			stats.set(this.id, value);
	}

	private static boolean isDecimal(Number number){
		return number instanceof Double || number instanceof Float;
	}
}
