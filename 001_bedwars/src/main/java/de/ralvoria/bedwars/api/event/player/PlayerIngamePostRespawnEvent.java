/*
 * Read-only Bukkit event naming a player and an arena; it has no settings and no cancel flag, so
 * it only informs listeners.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerIngamePostRespawnEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final Arena arena;
	
	public PlayerIngamePostRespawnEvent(Player player, Arena arena){
		this.player = player;
		this.arena = arena;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
