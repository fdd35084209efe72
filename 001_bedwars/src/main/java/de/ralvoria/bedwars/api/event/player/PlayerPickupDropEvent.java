package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.spawner.DropType;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Describes a player picking up an item dropped by a spawner in an arena, and listeners may cancel
 * it. It carries the drop type and the Item entity. A stacking flag tells whether the pickup
 * stacks, and the event does not derive it itself.
 */
public class PlayerPickupDropEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final Arena arena;
	private final DropType dropType;
	/**
	 * The Item entity on the ground, stored as given and not copied.
	 */
	private final Item item;
	/**
	 * Set by the caller at construction, and no setter changes it.
	 */
	private final boolean stacking;
	private boolean cancelled = false;
	
	public PlayerPickupDropEvent(Player player, Arena arena, DropType dropType, Item item, boolean stacking){
		this.player = player;
		this.arena = arena;
		this.dropType = dropType;
		this.item = item;
		this.stacking = stacking;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public DropType getDropType(){
		return this.dropType;
	}
	
	public Item getItem(){
		return this.item;
	}
	
	public boolean isStacking(){
		return this.stacking;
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
