/*
 * Read-only Bukkit event naming an arena and the team recorded as winner.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class RoundEndEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena arena;
	/**
	 * Nullable, so listeners must handle the case where no team is given.
	 */
	private final @Nullable Team winnerTeam;
	
	public RoundEndEvent(Arena arena, @Nullable Team winnerTeam){
		this.arena = arena;
		this.winnerTeam = winnerTeam;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public @Nullable Team getWinnerTeam(){
		return this.winnerTeam;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
