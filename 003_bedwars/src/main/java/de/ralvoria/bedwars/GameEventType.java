/*
 * Kinds of game events passed to reward integrations; each may pay a different amount.
 */
package de.ralvoria.bedwars;

public enum GameEventType {
	
	WIN,
	LOSE,
	BED_DESTROY,
	
	KILL_PLAYER,
	KILL_PLAYER_FINAL,
	KILL_PLAYER_LAST_IN_TEAM
}
