package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.Arena2;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaCreateEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena2 arena;
	private final @Nullable Player issuer;
	
	public ArenaCreateEvent(Arena2 arena, @Nullable Player issuer){
		this.arena = arena;
		this.issuer = issuer;
	}
	
	public Arena2 getArena(){
		return this.arena;
	}
	
	public @Nullable Player getIssuer(){
		return this.issuer;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
