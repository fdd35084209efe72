/*
 * Cancellable Bukkit event for an arena whose duration stays writable, so listeners can both veto
 * and replace the value given at construction. After dispatch, getDuration and isCancelled return
 * whatever the last listener set.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.Arena;

import java.time.Duration;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaLobbyCountdownStartEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena arena;
	/**
	 * Not final: setDuration replaces it as a whole, and the getter returns whatever was stored
	 * last.
	 */
	private Duration duration;
	private boolean cancelled = false;
	
	public ArenaLobbyCountdownStartEvent(Arena arena, Duration duration){
		this.arena = arena;
		this.duration = duration;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public Duration getDuration(){
		return this.duration;
	}
	
	public void setDuration(Duration duration){
		this.duration = duration;
	}
	
	@Override
	public boolean isCancelled(){
		return this.cancelled;
	}
	
	@Override
	public void setCancelled(boolean cancelled){
		this.cancelled = cancelled;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
