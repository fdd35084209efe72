/*
 * A cancellable event for a spectator joining an arena. Only the Spectator is stored, and
 * getPlayer and getArena ask it on each call rather than keeping copies.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.spectator.Spectator;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class SpectatorJoinArenaEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Spectator spectator;
	private boolean cancelled = false;
	
	public SpectatorJoinArenaEvent(Spectator spectator){
		this.spectator = spectator;
	}
	
	public Spectator getSpectator(){
		return this.spectator;
	}
	
	public Player getPlayer(){
		return this.spectator.getPlayer();
	}
	
	/**
	 * Read from the spectator when called, not at construction, so it follows the spectator's
	 * current arena.
	 */
	public Arena getArena(){
		return this.spectator.getArena();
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
