package de.ralvoria.bedwars.api;

/**
 * Why a player was put into spectator mode.
 */
public enum SpectateReason {
	ENTER, // someone joined a arena as spectator
	LOOSE, // someone lost a game
	DEATH, // a player died (only in eliminator arenas)
	CHANGE_ARENA_FAIL, // if the change of a player to another arena failed (without using /bw spectate <arena>)
	PLUGIN, // if another plugin triggered the spectate mode
	;
}
