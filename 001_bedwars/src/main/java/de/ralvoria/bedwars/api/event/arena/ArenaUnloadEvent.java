/*
 * Minimal Bukkit event that only hands listeners the arena; with no cancel flag, listeners have no
 * way to veto anything through it.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.Arena;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaUnloadEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena arena;
	
	public ArenaUnloadEvent(Arena arena){
		this.arena = arena;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
