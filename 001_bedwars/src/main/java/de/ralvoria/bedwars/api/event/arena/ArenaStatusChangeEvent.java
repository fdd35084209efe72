/*
 * Read-only Bukkit event carrying an arena with its previous and its new status. It is not
 * cancellable, so listeners can only react to the change, not veto it.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaStatusChangeEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena arena;
	/**
	 * Both statuses are fixed at construction; nothing here checks that they differ.
	 */
	private final ArenaStatus oldStatus;
	private final ArenaStatus newStatus;
	
	public ArenaStatusChangeEvent(Arena arena, ArenaStatus oldStatus, ArenaStatus newStatus){
		this.arena = arena;
		this.oldStatus = oldStatus;
		this.newStatus = newStatus;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public ArenaStatus getOldStatus(){
		return this.oldStatus;
	}
	
	public ArenaStatus getNewStatus(){
		return this.newStatus;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
