package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.remote.RemoteArenaPropertiesChangeEvent;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * Listener for changes of the arenas. Listeners are registered at the arena manager and are told
 * about every change of a local arena (onUpdate); changes of arenas of other servers arrive through
 * the remote arena events (onArenaChange).
 */
public interface ArenaEvent {

	/**
	 * A local arena has changed.
	 */
	void onUpdate(Arena2 arena, ArenaChangeType changeType);

	/**
	 * An arena, local or on another server, has changed. Listeners that only care about local
	 * arenas need not implement it.
	 */
	default void onArenaChange(RemoteArena arena, ArenaChangeType changeType) { }


	enum ArenaChangeType {
		ADD,
		REMOVE,
		RENAME,
		PLAYER_ADD,
		PLAYER_REMOVE,
		ICON,
		TEAMS_CHANGE,
		TEAM_SPAWN_SET,
		STATUS,
		API_CUSTOM;

		/**
		 * The change kind that a changed remote arena property stands for, or null where the
		 * property has no kind of its own.
		 */
		public static @Nullable ArenaChangeType fromProperty(RemoteArenaPropertiesChangeEvent.Property property) {
			// Properties not listed give null, which callers must handle.
			switch (property) {
			case STATUS:
				return STATUS;
			case ICON:
				return ICON;
			// A changed display name is reported as RENAME.
			case DISPLAY_NAME:
				return RENAME;
			case ENABLED_TEAMS:
			// Both properties map to the same kind, so listeners can't tell them apart.
			case MAX_PLAYERS:
				return TEAMS_CHANGE;
			case API_CUSTOM:
				return API_CUSTOM;
			default:
				return null;
			}
		}
	}
}
