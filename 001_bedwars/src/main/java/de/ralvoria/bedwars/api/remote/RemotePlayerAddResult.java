package de.ralvoria.bedwars.api.remote;

import de.ralvoria.bedwars.api.arena.AddPlayerIssue;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The outcome of adding players to an arena: one general result, and one result per player.
 */
public class RemotePlayerAddResult {
	
	private final GeneralResult generalResult;
	private final Map<UUID, PlayerResult> playerResults = new HashMap<>();
	private final Map<UUID, AddPlayerIssue> playerIssues = new HashMap<>();
	
	/**
	 * The arena refused all players at once; none of them was handled.
	 */
	public RemotePlayerAddResult(AddRemotePlayerInfo info, GeneralResult generalResult){
		// Every player gets SUCCESS when the general result is SUCCESS, else SKIPPED. No issues
		// are recorded in this case.
		this.generalResult = generalResult;
		
		for(RemotePlayer player:info.getPlayers())
			this.playerResults.put(player.getUniqueId(), generalResult == GeneralResult.SUCCESS ? PlayerResult.SUCCESS : PlayerResult.SKIPPED);
	}
	
	/**
	 * Every player was handled on his own; the issue is only set for {@link PlayerResult#HAS_ISSUE}.
	 */
	public RemotePlayerAddResult(Map<UUID, Pair<PlayerResult, AddPlayerIssue>> results){
		// Starts true, so an empty map gives SUCCESS.
		boolean allAdded = true;
		
		for(Map.Entry<UUID, Pair<PlayerResult, AddPlayerIssue>> e:results.entrySet()){
			final PlayerResult result = e.getValue().getKey();
			
			this.playerResults.put(e.getKey(), result);
			
			// Issues are stored only when present, so getPlayerIssue returns null for players
			// without one.
			if(e.getValue().getValue() != null)
				this.playerIssues.put(e.getKey(), e.getValue().getValue());
			// SUCCESS_SPECTATE also counts as added, so a mix of playing and spectating players
			// still gives SUCCESS.
			if(!result.isSuccess())
				allAdded = false;
		}
		
		this.generalResult = allAdded ? GeneralResult.SUCCESS : GeneralResult.NOT_ALL_PLAYERS_ADDED;
	}
	
	public GeneralResult getGeneralResult(){
		return this.generalResult;
	}
	
	public Map<UUID, PlayerResult> getPlayerResults(){
		return Collections.unmodifiableMap(this.playerResults);
	}
	
	/**
	 * Null for a UUID that wasn't part of the request.
	 */
	public @Nullable PlayerResult getPlayerResult(UUID playerUUID){
		return this.playerResults.get(playerUUID);
	}
	
	public @Nullable AddPlayerIssue getPlayerIssue(UUID playerUUID){
		return this.playerIssues.get(playerUUID);
	}
	
	
	public enum GeneralResult {
		SUCCESS,
		ARENA_NOT_EXISTING_ANYMORE,
		ARENA_NOT_LOBBY,
		NOT_ALL_PLAYERS_ADDED;
	}
	
	public enum PlayerResult {
		SUCCESS,
		SUCCESS_SPECTATE,
		HAS_ISSUE,
		SPECTATE_FAILED,
		PLAYER_OFFLINE,
		ALREADY_MOVING,
		/** The player wasn't handled as the arena refused everyone, see the general result */
		SKIPPED;
		
		public boolean isSuccess(){
			return this == SUCCESS || this == SUCCESS_SPECTATE;
		}
	}
}
