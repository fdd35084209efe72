/*
 * Renders a countdown as zero-padded mm:ss, or the stopped message when no countdown is running.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.message.Messages;
import de.ralvoria.bedwars.util.ChatUtil;

public class CountdownPlaceholder extends PlaceholderBase {

	public static CountdownPlaceholder INSTANCE = new CountdownPlaceholder();
	
	@Override
	public PlaceholderType getType(){
		return PlaceholderType.TIMER;
	}
	@Override
	public String format(Arena arena){
		if(arena.countdown == null)
			return MessageBuilder.fromMessages(Messages.Countdown_Stopped).done(null);
		
		// Example: 125.7 seconds gives seconds 5 and minutes 2, shown as 02:05; fractions are
		// dropped.
		final int seconds = (int) (arena.countdown.getValue() % 60.0);
		final int minutes = (int) Math.floor(arena.countdown.getValue() / 60.0);
		
		return ChatUtil.padLeft(minutes+"", '0', 2)+":"+ChatUtil.padLeft(seconds+"", '0', 2);
	}
	@Override
	public String formatValue(Object o){
		return format((Arena) o);
	}
}
