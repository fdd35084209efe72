/*
 * A non-cancellable event for a RemotePlayer joining a server. Only the player is stored; the
 * server is taken from the player.
 */
package de.ralvoria.bedwars.api.event.remote;

import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.api.remote.RemoteServer;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class RemotePlayerJoinServerEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final RemotePlayer player;
	
	public RemotePlayerJoinServerEvent(RemotePlayer player){
		this.player = player;
	}
	
	public RemotePlayer getPlayer(){
		return this.player;
	}
	
	/**
	 * Asks player.getServer() on each call rather than keeping a copy.
	 */
	public RemoteServer getServer(){
		return this.player.getServer();
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
