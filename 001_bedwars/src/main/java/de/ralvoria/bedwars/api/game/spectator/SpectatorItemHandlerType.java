package de.ralvoria.bedwars.api.game.spectator;

import java.util.Locale;

public enum SpectatorItemHandlerType {
	VIEW_PLAYERS,
	CHANGE_SPEED,
	LEAVE,
	NEXT_ROUND,
	PLUGIN;

	/**
	 * The id of the plug-in's own handler of this type, e.g. bedwars:leave; null for PLUGIN
	 * (handlers of other plug-ins have their own ids).
	 */
	public String getId(){
		// Locale.ENGLISH keeps ids stable, e.g. CHANGE_SPEED gives bedwars:change_speed.
		return this == PLUGIN ? null : "bedwars:" + name().toLowerCase(Locale.ENGLISH);
	}
}
