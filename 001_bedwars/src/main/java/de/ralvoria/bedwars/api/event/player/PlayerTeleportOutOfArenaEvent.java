/*
 * Describes a player in an arena being teleported to a location outside it, and listeners may
 * cancel it. It carries both endpoints and Bukkit's teleport cause. Neither location can be
 * changed through this event.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

public class PlayerTeleportOutOfArenaEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final Arena arena;
	private final Location from;
	/**
	 * The target location is final, and no setter changes it.
	 */
	private final Location to;
	/**
	 * Bukkit's own teleport cause, as passed in by the caller.
	 */
	private final TeleportCause cause;
	private boolean cancelled = false;
	
	public PlayerTeleportOutOfArenaEvent(Player player, Arena arena, Location from, Location to, TeleportCause cause){
		this.player = player;
		this.arena = arena;
		this.from = from;
		this.to = to;
		this.cause = cause;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public Location getFrom(){
		return this.from;
	}
	
	public Location getTo(){
		return this.to;
	}
	
	public TeleportCause getCause(){
		return this.cause;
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
