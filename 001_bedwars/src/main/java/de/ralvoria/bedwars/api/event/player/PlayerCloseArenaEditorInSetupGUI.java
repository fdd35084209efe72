/*
 * Read-only Bukkit event pairing a player with a RemoteArena rather than an Arena, so listeners
 * get only what RemoteArena exposes. It has no cancel flag and no setters; both references are
 * fixed at construction.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.remote.RemoteArena;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerCloseArenaEditorInSetupGUI extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final RemoteArena arena;
	
	public PlayerCloseArenaEditorInSetupGUI(Player player, RemoteArena arena){
		this.player = player;
		this.arena = arena;
	}
	
	public Player getPlayer(){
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
