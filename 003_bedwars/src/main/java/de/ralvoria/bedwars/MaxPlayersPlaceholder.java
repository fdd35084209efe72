package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.arena.Arena;

public class MaxPlayersPlaceholder extends Placeholder {
	
	public static MaxPlayersPlaceholder INSTANCE = new MaxPlayersPlaceholder();
	
	@Override
	public PlaceholderType getType(){
		return PlaceholderType.NONE;
	}
	@Override
	public String format(Arena arena){
		return arena.getMaxPlayers()+"";
	}
}
