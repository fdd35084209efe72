/*
 * Cancellable Bukkit event for a player interacting with a SpecialBlock; the player and block are
 * fixed, so the cancel flag is the only thing listeners can change.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.world.block.SpecialBlock;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerInteractSpecialBlockEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final SpecialBlock block;
	/**
	 * Starts false and keeps whatever the last listener to call setCancelled chose.
	 */
	private boolean cancelled = false;
	
	public PlayerInteractSpecialBlockEvent(Player player, SpecialBlock block){
		this.player = player;
		this.block = block;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public SpecialBlock getBlock(){
		return this.block;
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
