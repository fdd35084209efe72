package de.ralvoria.bedwars.api.arena;

import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * Why a player couldn't join; Arena.addPlayer returns it.
 */
public enum AddPlayerIssue {
	ALREADY_INSIDE("AlreadyInside_Arena", "You are already inside an arena"),
	NOT_BETA_USER("JoinArena_NotBetaUser", "Only beta users may join arenas at the moment"),
	VOTING_PARTICIPATING("JoinArena_VotingParticipating", "You are taking part in an arena vote"),
	FULL("Server_Full", "The arena is full"),
	BROKEN_LOBBY("JoinArena_BrokenLobby", "The lobby of this arena is not set up properly"),
	/**
	 * No key and no text: the player is gone, so getHintMessage returns null for this constant.
	 */
	LEFT_SERVER(null, null);

	private final String messageKey, defaultMessage;

	AddPlayerIssue(@Nullable String messageKey, @Nullable String defaultMessage){
		this.messageKey = messageKey;
		this.defaultMessage = defaultMessage;
	}

	/**
	 * The message that tells the player why joining the arena failed; null when there is nobody to
	 * tell (the player left the server).
	 */
	@Nullable
	public Message getHintMessage(Arena arena){
		if(this.messageKey == null)
			return null;

		// Every constant sets both values or neither, so a non-null key always comes with a
		// default text.
		return BedwarsAPILayer.INSTANCE.newMessageInstance(this.messageKey, this.defaultMessage);
	}
}
