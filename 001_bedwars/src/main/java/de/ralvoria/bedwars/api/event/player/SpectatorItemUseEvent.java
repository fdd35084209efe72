/*
 * A cancellable event for a spectator using a SpectatorItem. Only the spectator and the item are
 * stored; the player is read from the spectator.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItem;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class SpectatorItemUseEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Spectator spectator;
	private final SpectatorItem item;
	private boolean cancelled = false;
	
	public SpectatorItemUseEvent(Spectator spectator, SpectatorItem item){
		this.spectator = spectator;
		this.item = item;
	}
	
	public Spectator getSpectator(){
		return this.spectator;
	}
	
	public SpectatorItem getItem(){
		return this.item;
	}
	
	/**
	 * Not stored: each call asks spectator.getPlayer(), so it reflects whatever the spectator
	 * returns at that moment.
	 */
	public Player getPlayer(){
		return this.spectator.getPlayer();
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
