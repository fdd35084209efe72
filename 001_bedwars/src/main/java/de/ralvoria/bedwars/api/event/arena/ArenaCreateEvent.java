/*
 * A Bukkit event that carries a newly created arena and the player who created it, when there is
 * one.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaCreateEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena arena;
	/**
	 * May be null, so listeners must check it before using the player.
	 */
	private final @Nullable Player creator;
	
	public ArenaCreateEvent(Arena arena, @Nullable Player creator){
		this.arena = arena;
		this.creator = creator;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public @Nullable Player getCreator(){
		return this.creator;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
