package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.api.unsafe.ArenaStatusWrapper;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.command.CommandSender;

public enum ArenaStatus {
	/**
	 * The legacy ids 1 to 5 are read from older arena files, so existing numbers must not change.
	 */
	LOBBY(1),
	RUNNING(2),
	RESETTING(3),
	STOPPED(4),
	END_LOBBY(5);

	private final int legacyId;
	// set by the plug-in when it starts
	private ArenaStatusWrapper wrapper;

	ArenaStatus(int legacyId){
		this.legacyId = legacyId;
	}

	/**
	 * The number older arena files stored for the status.
	 */
	public int getLegacyId(){
		return this.legacyId;
	}

	/**
	 * Whether players wait in a lobby with this status: before the match (LOBBY) or after it
	 * (END_LOBBY).
	 */
	public boolean isLobby(){
		return this == LOBBY || this == END_LOBBY;
	}

	/**
	 * Whether players can be in an arena with this status: in its lobby, in the match or in the
	 * end lobby (not while it resets or is stopped).
	 */
	public boolean canHavePlayers(){
		return this == LOBBY || this == RUNNING || this == END_LOBBY;
	}

	public String getSignName(){
		return getSignName(null);
	}

	/**
	 * The status text shown on arena signs, in the sender's language (the default one for null).
	 */
	public String getSignName(@Nullable CommandSender sender){
		// wrapper is only set when the plug-in starts; before that this throws a
		// NullPointerException.
		return this.wrapper.getSignName(sender);
	}

	@Nullable
	public static ArenaStatus fromLegacyId(int id){
		// Scans all constants; an unknown id such as 0 or 6 gives null.
		for(ArenaStatus status : values()){
			if(status.legacyId == id)
				return status;
		}

		return null;
	}
}
