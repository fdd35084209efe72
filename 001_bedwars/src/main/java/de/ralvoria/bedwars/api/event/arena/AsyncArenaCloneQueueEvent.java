/*
 * Cancellable Bukkit event exposing its own copy of a queue of arenas waiting to be cloned. It
 * marks itself asynchronous whenever it is built off the server's main thread.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.QueuedCloningArena;

import java.util.ArrayDeque;
import java.util.Deque;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncArenaCloneQueueEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Deque<QueuedCloningArena> addingQueue;
	private boolean cancelled = false;
	
	public AsyncArenaCloneQueueEvent(Deque<? extends QueuedCloningArena> addingQueue){
		// Bukkit rejects async events fired on the main thread and sync events fired off it; this
		// takes the flag from the building thread, so the event must be fired on that same thread.
		super(!Bukkit.isPrimaryThread());
		
		// Copied into a fresh ArrayDeque, so listeners editing the queue never touch the caller's
		// deque, and the widened element type lets them add any QueuedCloningArena.
		this.addingQueue = new ArrayDeque<>(addingQueue);
	}
	
	public Deque<QueuedCloningArena> getAddingQueue(){
		return this.addingQueue;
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
