/*
 * A non-cancellable event for a RemotePlayer leaving a RemoteServer. Player and server are both
 * stored when the event is built.
 */
package de.ralvoria.bedwars.api.event.remote;

import de.ralvoria.bedwars.api.remote.RemotePlayer;
import de.ralvoria.bedwars.api.remote.RemoteServer;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class RemotePlayerQuitServerEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final RemotePlayer player;
	/**
	 * Stored explicitly, unlike the join event, which reads the server from the player, so this
	 * stays whatever was passed in.
	 */
	private final RemoteServer server;
	
	public RemotePlayerQuitServerEvent(RemotePlayer player, RemoteServer server){
		this.player = player;
		this.server = server;
	}
	
	public RemotePlayer getPlayer(){
		return this.player;
	}
	
	public RemoteServer getServer(){
		return this.server;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
