/*
 * Placeholder that renders an arena's maximum player count as a string.
 */
package de.ralvoria.bedwars;


public class MaxPlayersPlaceholder extends Placeholder {
	
	public static MaxPlayersPlaceholder INSTANCE = new MaxPlayersPlaceholder();
	
	@Override
	public PlaceholderType getType(){
		return PlaceholderType.NONE;
	}
	@Override
	public String format(Arena2 arena){
		return arena.getMaxPlayers()+"";
	}
}
