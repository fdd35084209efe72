/*
 * Cancellable Bukkit event for a player's vote in an arena, holding both the choice before and the
 * choice after the vote. Every field except the cancel flag is final, so listeners can cancel the
 * vote but not redirect it.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerArenaVoteEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final Arena arena;
	/**
	 * Both choices are nullable independently, so listeners must null-check each; comparing the
	 * two shows what the vote changed.
	 */
	private final @Nullable Arena previousChoice;
	private final @Nullable Arena newChoice;
	private boolean cancelled = false;
	
	public PlayerArenaVoteEvent(Player player, Arena arena, @Nullable Arena previousChoice, @Nullable Arena newChoice){
		this.player = player;
		this.arena = arena;
		this.previousChoice = previousChoice;
		this.newChoice = newChoice;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public @Nullable Arena getPreviousChoice(){
		return this.previousChoice;
	}
	
	public @Nullable Arena getNewChoice(){
		return this.newChoice;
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
