package de.ralvoria.bedwars.api.remote;

import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Who is to be added to an arena and how.
 */
public class AddRemotePlayerInfo {
	
	/**
	 * Keeps insertion order and never holds null or the same player twice; addPlayer enforces
	 * both.
	 */
	private final List<RemotePlayer> players = new ArrayList<>();
	/**
	 * COMMAND unless setCause is called.
	 */
	private AddPlayerCause cause = AddPlayerCause.COMMAND;
	private @Nullable Team targetTeam;
	private boolean autoAssignTeam = false;
	private boolean spectatorFallback = false;
	private boolean forcefully = false;
	
	public List<RemotePlayer> getPlayers(){
		// Read-only view. Changes must go through addPlayers, so the no-null and no-duplicate
		// rules hold.
		return Collections.unmodifiableList(this.players);
	}
	
	/**
	 * A null array throws NullPointerException; a null element throws IllegalArgumentException.
	 */
	public AddRemotePlayerInfo addPlayers(RemotePlayer... players){
		for(RemotePlayer player:players)
			addPlayer(player);
		
		return this;
	}
	
	/**
	 * A null collection adds nothing, but a null element in it throws IllegalArgumentException.
	 */
	public AddRemotePlayerInfo addPlayers(@Nullable Collection<? extends RemotePlayer> players){
		if(players != null){
			for(RemotePlayer player:players)
				addPlayer(player);
		}
		
		return this;
	}
	
	private void addPlayer(RemotePlayer player){
		if(player == null)
			throw new IllegalArgumentException("player may not be null");
		
		// contains() relies on RemotePlayer's equals to decide what counts as a duplicate, and
		// scans the whole list.
		if(!this.players.contains(player))
			this.players.add(player);
	}
	
	public AddPlayerCause getCause(){
		return this.cause;
	}
	
	public AddRemotePlayerInfo setCause(AddPlayerCause cause){
		if(cause == null)
			throw new IllegalArgumentException("cause may not be null");
		
		this.cause = cause;
		
		return this;
	}
	
	/**
	 * The team the players are put into; null lets them choose or be assigned one.
	 */
	public @Nullable Team getTargetTeam(){
		return this.targetTeam;
	}
	
	public AddRemotePlayerInfo setTargetTeam(@Nullable Team targetTeam){
		this.targetTeam = targetTeam;
		
		return this;
	}
	
	/**
	 * Whether all players are put into one free team when no target team is given.
	 */
	public boolean isAutoAssignTeam(){
		return this.autoAssignTeam;
	}
	
	public AddRemotePlayerInfo setAutoAssignTeam(boolean autoAssignTeam){
		this.autoAssignTeam = autoAssignTeam;
		
		return this;
	}
	
	/**
	 * Whether the players spectate instead when the arena is already running.
	 */
	public boolean isSpectatorFallbackActive(){
		return this.spectatorFallback;
	}
	
	public AddRemotePlayerInfo setSpectatorFallback(boolean spectatorFallback){
		this.spectatorFallback = spectatorFallback;
		
		return this;
	}
	
	/**
	 * Whether the players are taken out of the arenas they play or spectate in first.
	 */
	public boolean isForcefully(){
		return this.forcefully;
	}
	
	public AddRemotePlayerInfo setForcefully(boolean forcefully){
		this.forcefully = forcefully;
		
		return this;
	}
}
