/*
 * A cancellable Bukkit event fired for a team's bed in an arena, with the player who broke it when
 * there is one. Apart from cancelling, listeners can turn off the sound, the title broadcast and
 * the message broadcast one by one. All three start switched on.
 */
package de.ralvoria.bedwars.api.event.arena;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ArenaBedBreakEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Arena arena;
	private final Team team;
	/**
	 * May be null, so listeners must check it before using the player.
	 */
	private final @Nullable Player breaker;
	/**
	 * The three effect flags are independent of cancellation and of each other.
	 */
	private boolean playingSound;
	private boolean broadcastingTitle;
	private boolean broadcastingMessage;
	private boolean cancelled = false;
	
	public ArenaBedBreakEvent(Arena arena, Team team, @Nullable Player breaker){
		this.arena = arena;
		this.team = team;
		this.breaker = breaker;
		// All effects default to on, so a listener only touches the ones it wants to suppress.
		this.playingSound = true;
		this.broadcastingTitle = true;
		this.broadcastingMessage = true;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public Team getTeam(){
		return this.team;
	}
	
	public @Nullable Player getBreaker(){
		return this.breaker;
	}
	
	public boolean isPlayingSound(){
		return this.playingSound;
	}
	
	public void setPlayingSound(boolean playingSound){
		this.playingSound = playingSound;
	}
	
	public boolean isBroadcastingTitle(){
		return this.broadcastingTitle;
	}
	
	public void setBroadcastingTitle(boolean broadcastingTitle){
		this.broadcastingTitle = broadcastingTitle;
	}
	
	public boolean isBroadcastingMessage(){
		return this.broadcastingMessage;
	}
	
	public void setBroadcastingMessage(boolean broadcastingMessage){
		this.broadcastingMessage = broadcastingMessage;
	}
	
	/**
	 * Cancellation is a separate flag. Setting it leaves the effect flags as they were.
	 */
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
