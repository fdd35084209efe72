/*
 * Kinds of placeholder context; isPlayer is true only for the three PLAYER kinds.
 */
package de.ralvoria.bedwars;

public enum PlaceholderType {

	NONE,
	PLAYER,
	PLAYER_STATS,
	PLAYER_PLACEHOLDERAPI,
	DATE_DAILY,
	TIMER,
	TEAM;
	
	public boolean isPlayer(){
		switch(this){
			case PLAYER :
			case PLAYER_STATS :
			case PLAYER_PLACEHOLDERAPI :
				return true;
				
			default :
				return false;
		}
	}
}
