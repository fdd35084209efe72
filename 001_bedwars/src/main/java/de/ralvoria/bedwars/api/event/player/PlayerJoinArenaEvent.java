/*
 * Bukkit event for a player being added to an arena, carrying the cause, a team that listeners may
 * reassign, and a set of issues. It has no cancel flag; instead the issue set is shared with the
 * caller, and hasIssues reports whether it is non-empty.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.AddPlayerIssue;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerJoinArenaEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final Arena arena;
	private final AddPlayerCause cause;
	/**
	 * Nullable and writable: setTeam may choose another team or clear it with null.
	 */
	private @Nullable Team team;
	/**
	 * Stored by reference, so listeners can add or remove issues in the caller's set through
	 * getIssues, where that set allows changes.
	 */
	private final Set<AddPlayerIssue> issues;
	
	public PlayerJoinArenaEvent(Player player, Arena arena, AddPlayerCause cause, @Nullable Team team, Set<AddPlayerIssue> issues){
		this.player = player;
		this.arena = arena;
		this.cause = cause;
		this.team = team;
		this.issues = issues;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public AddPlayerCause getCause(){
		return this.cause;
	}
	
	public @Nullable Team getTeam(){
		return this.team;
	}
	
	public void setTeam(@Nullable Team team){
		this.team = team;
	}
	
	public Set<AddPlayerIssue> getIssues(){
		return this.issues;
	}
	
	/**
	 * Reads the live set, so it reflects issues listeners added; for example, an empty set gives
	 * false and one issue gives true.
	 */
	public boolean hasIssues(){
		return !this.issues.isEmpty();
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
