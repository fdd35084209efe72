/*
 * A Bukkit event that carries the addon being unregistered. It cannot be cancelled, so listeners
 * can only react.
 */
package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.api.BedwarsAddon;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AddonUnregisterEvent extends Event {
	
	/**
	 * Shared by every instance, as Bukkit expects.
	 */
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final BedwarsAddon addon;
	
	public AddonUnregisterEvent(BedwarsAddon addon){
		this.addon = addon;
	}
	
	public BedwarsAddon getAddon(){
		return this.addon;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
