package de.ralvoria.bedwars.api.game.lobby;

import java.util.Locale;

public enum LobbyItemHandlerType {
	LEAVE,
	SELECT_TEAM,
	VIEW_ACHIEVEMENTS,
	FORCE_START,
	VOTE_ARENA,
	PLUGIN;

	/**
	 * The id of the plug-in's own handler of this type, e.g. bedwars:leave; null for PLUGIN
	 * (handlers of other plug-ins have their own ids).
	 */
	public String getId(){
		// Locale.ENGLISH keeps the id the same whatever the server's default locale is.
		return this == PLUGIN ? null : "bedwars:" + name().toLowerCase(Locale.ENGLISH);
	}
}
