/*
 * Names where a join came from; Arena.addPlayer takes it together with the player and team.
 */
package de.ralvoria.bedwars.api.arena;

public enum AddPlayerCause {
	ARENAS_GUI,
	AUTO_JOIN,
	COMMAND,
	PARTY_SWITCH_ARENA,
	SETUP_GUI,
	SIGN,
	SPECTATOR_FIND_NEXT_ROUND,
	VOTING_SWITCH_ARENA;
}
