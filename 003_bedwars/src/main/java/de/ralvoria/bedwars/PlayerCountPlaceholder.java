/*
 * Placeholder that renders the number of players currently in an arena, as a string.
 */
package de.ralvoria.bedwars;


public class PlayerCountPlaceholder extends Placeholder {
	
	public static PlayerCountPlaceholder INSTANCE = new PlayerCountPlaceholder();
	
	@Override
	public PlaceholderType getType(){
		return PlaceholderType.NONE;
	}
	@Override
	public String format(Arena2 arena){
		return arena.getPlayers().size()+"";
	}
}
