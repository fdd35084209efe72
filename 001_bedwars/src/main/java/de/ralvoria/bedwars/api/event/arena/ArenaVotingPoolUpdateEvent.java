/*
 * Cancellable Bukkit event offering listeners an arena's voting pool before it changes. The old
 * pool and maxSize are fixed, while the new pool can be swapped whole with setPool.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.Arena;

import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaVotingPoolUpdateEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena arena;
	/**
	 * Supplied by the caller; setPool does not compare the new list's size with it.
	 */
	private final int maxSize;
	private final List<Arena> oldPool;
	/**
	 * Stored by reference, not copied, so a listener may also edit this list in place, where the
	 * list allows it, instead of calling setPool.
	 */
	private List<Arena> pool;
	private boolean cancelled = false;
	
	public ArenaVotingPoolUpdateEvent(Arena arena, int maxSize, List<Arena> oldPool, List<Arena> pool){
		this.arena = arena;
		this.maxSize = maxSize;
		this.oldPool = oldPool;
		this.pool = pool;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public int getMaxSize(){
		return this.maxSize;
	}
	
	public List<Arena> getOldPool(){
		return this.oldPool;
	}
	
	public List<Arena> getPool(){
		return this.pool;
	}
	
	public void setPool(List<Arena> pool){
		this.pool = pool;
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
