/*
 * A non-cancellable Bukkit event announcing a RemoteArena being added; it carries only that arena
 * and the class-wide HandlerList.
 */
package de.ralvoria.bedwars.api.event.remote;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class RemoteArenaAddEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final RemoteArena arena;
	
	public RemoteArenaAddEvent(RemoteArena arena){
		this.arena = arena;
	}
	
	public RemoteArena getArena(){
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
