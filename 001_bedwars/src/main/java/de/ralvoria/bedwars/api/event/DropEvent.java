package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.game.DropType;
import de.ralvoria.bedwars.Arena2;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class DropEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena2 arena;
	private final DropType dropType;
	private final Location location;
	private ItemStack[] items;
	private boolean cancelled = false;
	
	public DropEvent(Arena2 arena, DropType dropType, Location location, ItemStack[] items){
		this.arena = arena;
		this.dropType = dropType;
		this.location = location;
		this.items = items;
	}
	
	public Arena2 getArena(){
		return this.arena;
	}
	
	public DropType getDropType(){
		return this.dropType;
	}
	
	public Location getLocation(){
		return this.location;
	}
	
	public ItemStack[] getItems(){
		return this.items;
	}
	
	public void setItems(ItemStack[] items){
		this.items = items;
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
