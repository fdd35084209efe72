/*
 * Bukkit event that carries one arena and a cancel flag; listeners read the arena and may set the
 * flag, which whoever fired the event can read back through isCancelled.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.Arena;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaLobbyCountdownCancelEvent extends Event implements Cancellable {
	
	/**
	 * One list shared by every instance; Bukkit locates it through the static getHandlerList, so
	 * both accessors must return this same object.
	 */
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena arena;
	private boolean cancelled = false;
	
	public ArenaLobbyCountdownCancelEvent(Arena arena){
		this.arena = arena;
	}
	
	public Arena getArena(){
		return this.arena;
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
