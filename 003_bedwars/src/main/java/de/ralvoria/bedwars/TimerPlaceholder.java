/*
 * Renders an arena's timer, in whole seconds, as zero-padded mm:ss.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.util.ChatUtil;

public class TimerPlaceholder extends PlaceholderBase {

	public static TimerPlaceholder INSTANCE = new TimerPlaceholder();
	
	@Override
	public PlaceholderType getType(){
		return PlaceholderType.TIMER;
	}
	@Override
	public String format(Arena2 arena){
		// Example: a timer of 605 gives 10 minutes and 5 seconds, shown as 10:05; the division is
		// already integer, so floor changes nothing.
		final int seconds = arena.timer % 60;
		final int minutes = (int) Math.floor(arena.timer / 60);
		
		return ChatUtil.padLeft(minutes+"", '0', 2)+":"+ChatUtil.padLeft(seconds+"", '0', 2);
	}
	@Override
	public String formatValue(Object arena){
		return format((Arena2) arena);
	}
}
