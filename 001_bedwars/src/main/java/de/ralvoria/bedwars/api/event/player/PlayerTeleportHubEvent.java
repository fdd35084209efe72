/*
 * Describes sending a player to the hub, and listeners may cancel it. A flag marks whether this is
 * a lobby teleport. A listener may also install a callback to take over the teleport. The callback
 * receives a Runnable, and the event does not say what that Runnable does.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerTeleportHubEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	/**
	 * Fixed at construction. It separates lobby teleports from other hub sends as the caller
	 * decides.
	 */
	private final boolean lobbyTeleport;
	/**
	 * Starts null, and only setCustomImplementationCallback sets it. Null means no listener
	 * supplied its own handling.
	 */
	private @Nullable Consumer<Runnable> customImplementationCallback;
	private boolean cancelled = false;
	
	public PlayerTeleportHubEvent(Player player, boolean lobbyTeleport){
		this.player = player;
		this.lobbyTeleport = lobbyTeleport;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public boolean isLobbyTeleport(){
		return this.lobbyTeleport;
	}
	
	public @Nullable Consumer<Runnable> getCustomImplementationCallback(){
		return this.customImplementationCallback;
	}
	
	public void setCustomImplementationCallback(@Nullable Consumer<Runnable> customImplementationCallback){
		this.customImplementationCallback = customImplementationCallback;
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
