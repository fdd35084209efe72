/*
 * Returns the number of players in the arena's game data as a decimal string, with no special
 * placeholder type.
 */
package de.ralvoria.bedwars;


public class ArenaPlayerCountPlaceholder extends Placeholder {
	
	public static ArenaPlayerCountPlaceholder INSTANCE = new ArenaPlayerCountPlaceholder();

	@Override
	public PlaceholderType getType(){
		return PlaceholderType.NONE;
	}

	@Override
	public String getValue(final Arena2 arena){
		return "" + arena.getGameData().getPlayers().size();
	}
}
