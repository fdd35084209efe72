/*
 * Cancellable Bukkit event raised with a spawner and the item stacks it is about to drop;
 * listeners may replace the array or cancel.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.game.spawner.Spawner;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class SpawnerDropEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Spawner spawner;
	/**
	 * Held by reference, so a listener can change stacks inside it through getDroppingMaterials or
	 * swap the whole array with setDroppingMaterials; either way the getter afterwards returns the
	 * result.
	 */
	private ItemStack[] droppingMaterials;
	private boolean cancelled = false;
	
	public SpawnerDropEvent(Spawner spawner, ItemStack[] droppingMaterials){
		this.spawner = spawner;
		this.droppingMaterials = droppingMaterials;
	}
	
	public Spawner getSpawner(){
		return this.spawner;
	}
	
	public ItemStack[] getDroppingMaterials(){
		return this.droppingMaterials;
	}
	
	public void setDroppingMaterials(ItemStack[] droppingMaterials){
		this.droppingMaterials = droppingMaterials;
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
