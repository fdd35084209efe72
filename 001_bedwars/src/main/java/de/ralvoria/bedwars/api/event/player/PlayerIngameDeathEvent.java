/*
 * Bukkit event for a player dying inside an arena, carrying three settings listeners may change:
 * whether the death is fatal, the death spectate duration, and whether items drop. It wraps a
 * Bukkit PlayerDeathEvent when one is given, and it is not cancellable, so listeners adjust the
 * outcome rather than stop it.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.PlayerDeathEvent;

public class PlayerIngameDeathEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final Arena arena;
	/**
	 * Nullable, so the event can exist without an underlying Bukkit death event; listeners must
	 * null-check before reading it.
	 */
	private final @Nullable PlayerDeathEvent bukkitEvent;
	private boolean fatalDeath;
	/**
	 * Plain int with no unit or bounds in this class; setDeathSpectateDuration stores any value it
	 * is given.
	 */
	private int deathSpectateDuration;
	private boolean droppingItems;
	
	public PlayerIngameDeathEvent(Player player, Arena arena, @Nullable PlayerDeathEvent bukkitEvent, boolean fatalDeath, int deathSpectateDuration, boolean droppingItems){
		this.player = player;
		this.arena = arena;
		this.bukkitEvent = bukkitEvent;
		this.fatalDeath = fatalDeath;
		this.deathSpectateDuration = deathSpectateDuration;
		this.droppingItems = droppingItems;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public @Nullable PlayerDeathEvent getBukkitEvent(){
		return this.bukkitEvent;
	}
	
	public boolean isFatalDeath(){
		return this.fatalDeath;
	}
	
	public void setFatalDeath(boolean fatalDeath){
		this.fatalDeath = fatalDeath;
	}
	
	public int getDeathSpectateDuration(){
		return this.deathSpectateDuration;
	}
	
	public void setDeathSpectateDuration(int deathSpectateDuration){
		this.deathSpectateDuration = deathSpectateDuration;
	}
	
	public boolean isDroppingItems(){
		return this.droppingItems;
	}
	
	public void setDroppingItems(boolean droppingItems){
		this.droppingItems = droppingItems;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
