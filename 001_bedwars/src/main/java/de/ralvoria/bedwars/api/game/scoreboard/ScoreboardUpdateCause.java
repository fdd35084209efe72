/*
 * Reasons passed to ScoreboardHandler.update to say why an arena's scoreboards are refreshed.
 */
package de.ralvoria.bedwars.api.game.scoreboard;

public enum ScoreboardUpdateCause {
	BED_DESTROY,
	BED_REVIVE,
	COMPLETE_REFRESH,
	PAPI_PLACEHOLDERS,
	PLAYER_ADD,
	PLAYER_REMOVE,
	PLAYER_STATS_UPDATE,
	PLAYER_TEAM_CHANGE,
	TICK;
}
