package de.ralvoria.bedwars.api.game.scoreboard;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public enum ScoreboardType {
	LOBBY,
	INGAME,
	END_LOBBY,
	SPECTATOR;

	/**
	 * Case-insensitive; hyphens count as underscores. Null when no type has that name.
	 */
	@Nullable
	public static ScoreboardType getByName(String name){
		for(ScoreboardType type : values()){
			// name must not be null, since replace runs before any comparison. For example,
			// end-lobby matches END_LOBBY.
			if(type.name().equalsIgnoreCase(name.replace('-', '_')))
				return type;
		}

		return null;
	}
}
