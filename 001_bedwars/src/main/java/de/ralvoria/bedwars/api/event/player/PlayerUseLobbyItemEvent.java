/*
 * A cancellable Bukkit event for a player using a lobby item in an arena. It holds the player, the
 * LobbyItem, the arena and the concrete ItemStack, all fixed when it is built, and uses the usual
 * shared HandlerList.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.lobby.LobbyItem;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerUseLobbyItemEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final LobbyItem lobbyItem;
	private final Arena arena;
	/**
	 * The actual stack involved, kept alongside the LobbyItem so listeners can see both.
	 */
	private final ItemStack item;
	/**
	 * Starts false; only setCancelled changes it.
	 */
	private boolean cancelled = false;
	
	public PlayerUseLobbyItemEvent(Player player, LobbyItem lobbyItem, Arena arena, ItemStack item){
		this.player = player;
		this.lobbyItem = lobbyItem;
		this.arena = arena;
		this.item = item;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public LobbyItem getLobbyItem(){
		return this.lobbyItem;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public ItemStack getItem(){
		return this.item;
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
