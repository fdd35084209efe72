/*
 * Non-cancellable Bukkit event for an arena with one writable int, newTime, that listeners may set
 * during dispatch.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.Arena;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaOutOfTimeEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena arena;
	/**
	 * Never assigned by the constructor, so it holds 0 until a listener calls setNewTime.
	 */
	private int newTime;
	
	public ArenaOutOfTimeEvent(Arena arena){
		this.arena = arena;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public int getNewTime(){
		return this.newTime;
	}
	
	public void setNewTime(int newTime){
		this.newTime = newTime;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
