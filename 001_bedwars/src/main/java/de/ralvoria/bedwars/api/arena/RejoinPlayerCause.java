/*
 * Lists the possible causes of a player rejoining a game, UNKNOWN included.
 */
package de.ralvoria.bedwars.api.arena;

public enum RejoinPlayerCause {
	COMMAND,
	END_LOBBY,
	PLUGIN,
	UNKNOWN;
}
