/*
 * Reports a player's in-game death when another player caused it. Every death detail goes to
 * PlayerIngameDeathEvent, and only the killer is kept here. The class declares its own
 * HandlerList, so Bukkit dispatches it through that list and not the parent's.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.PlayerDeathEvent;

public class PlayerKillPlayerEvent extends PlayerIngameDeathEvent {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player killer;
	
	/**
	 * The Bukkit death event may be null. The killer has no null marker and is stored as given.
	 */
	public PlayerKillPlayerEvent(Player player, Arena arena, @Nullable PlayerDeathEvent bukkitEvent, Player killer, boolean fatalDeath, int deathSpectateDuration, boolean droppingItems){
		super(player, arena, bukkitEvent, fatalDeath, deathSpectateDuration, droppingItems);
		
		this.killer = killer;
	}
	
	public Player getKiller(){
		return this.killer;
	}
	
	@Override
	public HandlerList getHandlers(){
		// Returns the same static list that getHandlerList exposes, so instance and static lookup
		// always agree.
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
