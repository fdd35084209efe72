/*
 * Cancellable Bukkit event for a player interacting with a hologram entity, recording whether the
 * interaction was a punch.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.world.hologram.HologramEntity;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerInteractHologramEntityEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final HologramEntity entity;
	/**
	 * True for a punch, false otherwise; it is fixed at construction, so listeners can cancel the
	 * interaction but not reclassify it.
	 */
	private final boolean punch;
	private boolean cancelled = false;
	
	public PlayerInteractHologramEntityEvent(Player player, HologramEntity entity, boolean punch){
		this.player = player;
		this.entity = entity;
		this.punch = punch;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public HologramEntity getEntity(){
		return this.entity;
	}
	
	public boolean isPunch(){
		return this.punch;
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
