package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.Arena2;

import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EnableArenaEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena2 arena;
	private final List<String> crashMessages;
	
	public EnableArenaEvent(Arena2 arena, List<String> crashMessages){
		this.arena = arena;
		this.crashMessages = crashMessages;
	}
	
	public Arena2 getArena(){
		return this.arena;
	}
	
	public List<String> getCrashMessages(){
		return this.crashMessages;
	}
	
	public void addCrashMessage(String message){
		this.crashMessages.add(message);
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
