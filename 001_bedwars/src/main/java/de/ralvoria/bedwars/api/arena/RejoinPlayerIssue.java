/*
 * Names each reason a rejoin can fail, pairing a message key with English default text. getMessage
 * builds a Message from both through the API layer, and byName finds an issue by its constant name
 * regardless of case.
 */
package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public enum RejoinPlayerIssue {
	NOT_VALID_PLAYER("Rejoin_Fail_NotValidPlayer", "You can not rejoin"),
	ALREADY_INSIDE("AlreadyInside_Arena", "You are already inside an arena"),
	NOT_PARTICIPATING("Rejoin_Fail_NotParticipating", "There is no game that you could rejoin"),
	NOT_ACTIVE("Rejoin_Fail_NotActive", "The game you played is not running anymore"),
	NOT_PERMITTED("Rejoin_Fail_NotPermitted", "You are not permitted to rejoin that game"),
	TEAM_DEAD("Rejoin_Fail_TeamDead", "Your team has been eliminated"),
	PROCESS_ALREADY_RUNNING("Rejoin_Fail_AlreadyRunning", "You are already rejoining"),
	SERVER_OFFLINE("Rejoin_Fail_ServerOffline", "The server of that game is not reachable"),
	WENT_OFFLINE("Rejoin_Fail_WentOffline", "You went offline while rejoining");

	private final String messageKey, defaultMessage;

	RejoinPlayerIssue(String messageKey, String defaultMessage){
		this.messageKey = messageKey;
		this.defaultMessage = defaultMessage;
	}

	/**
	 * The message that tells the player why rejoining failed.
	 */
	public Message getMessage(){
		// A new Message instance is requested on every call, and BedwarsAPILayer.INSTANCE must
		// already be set or this throws a NullPointerException.
		return BedwarsAPILayer.INSTANCE.newMessageInstance(this.messageKey, this.defaultMessage);
	}

	/**
	 * Looks the issue up by its constant name, ignoring case; null when there is none.
	 */
	@Nullable
	public static RejoinPlayerIssue byName(String name){
		// Linear scan of the nine constants, so "team_dead" matches TEAM_DEAD. A null name matches
		// nothing, because equalsIgnoreCase returns false for null, and the method then returns
		// null.
		for(RejoinPlayerIssue issue : values()){
			if(issue.name().equalsIgnoreCase(name))
				return issue;
		}

		return null;
	}
}
