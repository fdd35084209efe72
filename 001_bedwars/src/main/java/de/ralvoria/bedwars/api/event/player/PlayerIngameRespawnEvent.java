/*
 * Bukkit event for a player respawning in an arena, letting listeners change where they spawn and
 * whether items and effects are given. The three settings start from the constructor's arguments,
 * and after dispatch the getters return whatever the last listener set; there is no cancel flag.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerIngameRespawnEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final Arena arena;
	private boolean givingItems;
	private boolean givingEffects;
	/**
	 * Held by reference; editing the returned Location changes this field too, while
	 * setSpawnLocation swaps it outright.
	 */
	private Location spawnLocation;
	
	public PlayerIngameRespawnEvent(Player player, Arena arena, boolean givingItems, boolean givingEffects, Location spawnLocation){
		this.player = player;
		this.arena = arena;
		this.givingItems = givingItems;
		this.givingEffects = givingEffects;
		this.spawnLocation = spawnLocation;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public boolean isGivingItems(){
		return this.givingItems;
	}
	
	public void setGivingItems(boolean givingItems){
		this.givingItems = givingItems;
	}
	
	public boolean isGivingEffects(){
		return this.givingEffects;
	}
	
	public void setGivingEffects(boolean givingEffects){
		this.givingEffects = givingEffects;
	}
	
	public Location getSpawnLocation(){
		return this.spawnLocation;
	}
	
	public void setSpawnLocation(Location spawnLocation){
		this.spawnLocation = spawnLocation;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
