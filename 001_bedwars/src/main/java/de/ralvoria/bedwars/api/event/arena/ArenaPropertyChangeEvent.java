/*
 * Read-only Bukkit event pairing an arena with one Property constant that names the property the
 * event concerns.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.Arena;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaPropertyChangeEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena arena;
	private final Property property;
	
	public ArenaPropertyChangeEvent(Arena arena, Property property){
		this.arena = arena;
		this.property = property;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public Property getProperty(){
		return this.property;
	}
	
	/**
	 * Exactly three constants, so a listener that switches on this must handle API_CUSTOM,
	 * ENABLED_TEAMS and MAX_PLAYERS.
	 */
	public enum Property {
		API_CUSTOM,
		ENABLED_TEAMS,
		MAX_PLAYERS;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
