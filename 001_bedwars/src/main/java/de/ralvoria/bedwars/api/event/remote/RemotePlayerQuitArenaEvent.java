/*
 * A non-cancellable event for a RemotePlayer leaving a RemoteArena. Both are fixed at construction
 * and returned unchanged, with the usual shared HandlerList.
 */
package de.ralvoria.bedwars.api.event.remote;

import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.remote.RemotePlayer;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class RemotePlayerQuitArenaEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final RemotePlayer player;
	private final RemoteArena arena;
	
	public RemotePlayerQuitArenaEvent(RemotePlayer player, RemoteArena arena){
		this.player = player;
		this.arena = arena;
	}
	
	public RemotePlayer getPlayer(){
		return this.player;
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
