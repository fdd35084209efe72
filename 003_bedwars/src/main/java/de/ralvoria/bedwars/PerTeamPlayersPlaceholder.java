/*
 * Placeholder that renders how many players an arena allows per team, as a string.
 */
package de.ralvoria.bedwars;


public class PerTeamPlayersPlaceholder extends Placeholder {

	public static PerTeamPlayersPlaceholder INSTANCE = new PerTeamPlayersPlaceholder();

	@Override
	public PlaceholderType getType(){
		return PlaceholderType.NONE;
	}
	@Override
	public String format(Arena2 arena){
		return arena.getPerTeamPlayers()+"";
	}
}
