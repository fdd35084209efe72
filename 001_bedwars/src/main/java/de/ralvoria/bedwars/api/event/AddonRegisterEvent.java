/*
 * A cancellable Bukkit event that carries the addon being registered, so listeners can veto the
 * registration with setCancelled.
 */
package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.api.BedwarsAddon;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AddonRegisterEvent extends Event implements Cancellable {
	
	/**
	 * One static list per event class, as Bukkit requires. getHandlerList exposes it so listeners
	 * can be registered.
	 */
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final BedwarsAddon addon;
	/**
	 * Events start out not cancelled.
	 */
	private boolean cancelled = false;
	
	public AddonRegisterEvent(BedwarsAddon addon){
		this.addon = addon;
	}
	
	public BedwarsAddon getAddon(){
		return this.addon;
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
