/*
 * A non-cancellable event reporting that a RemoteArena changed, together with the set of
 * properties that changed.
 */
package de.ralvoria.bedwars.api.event.remote;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class RemoteArenaPropertiesChangeEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final RemoteArena arena;
	private final Set<Property> properties;
	
	public RemoteArenaPropertiesChangeEvent(RemoteArena arena, Set<Property> properties){
		this.arena = arena;
		// Kept as given, not copied, and handed back as-is by getProperties.
		this.properties = properties;
	}
	
	public RemoteArena getArena(){
		return this.arena;
	}
	
	public Set<Property> getProperties(){
		return this.properties;
	}
	
	public enum Property {
		STATUS,
		ISSUES,
		ICON,
		DISPLAY_NAME,
		ENABLED_TEAMS,
		MAX_PLAYERS,
		API_CUSTOM;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
