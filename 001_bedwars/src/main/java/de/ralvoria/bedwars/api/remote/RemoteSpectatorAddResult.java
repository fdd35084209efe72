/*
 * Pairs a player's UUID with the outcome of adding them as a spectator; both fields are final and
 * set once in the constructor, so an instance never changes.
 */
package de.ralvoria.bedwars.api.remote;

import java.util.UUID;

/**
 * The outcome of adding a player as a spectator to an arena.
 */
public class RemoteSpectatorAddResult {
	
	private final UUID playerUUID;
	private final Result result;
	
	public RemoteSpectatorAddResult(UUID playerUUID, Result result){
		this.playerUUID = playerUUID;
		this.result = result;
	}
	
	public UUID getPlayerUUID(){
		return this.playerUUID;
	}
	
	public Result getResult(){
		return this.result;
	}
	
	/**
	 * Only SUCCESS counts; every other constant, such as SERVER_FULL, makes this false.
	 */
	public boolean wasSuccessful(){
		return this.result == Result.SUCCESS;
	}
	
	
	public enum Result {
		SUCCESS,
		ARENA_NOT_EXISTING_ANYMORE,
		ARENA_NOT_RUNNING,
		PLUGIN_EVENT_CANCELLED,
		SERVER_FULL,
		ALREADY_MOVING;
	}
}
