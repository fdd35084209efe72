/*
 * A Bukkit event raised when a team upgrade level is triggered in an arena, possibly with no
 * player behind it. Arena, team and level are fixed at construction, while four flags (queue use,
 * title, message and sound broadcast) stay open to listeners, as does cancellation. getAmplifier
 * and getDuration read through to the level on each call. The static getHandlerList and the
 * instance getHandlers return the same HANDLERS object, which is the pairing Bukkit needs to
 * register and dispatch listeners.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerTriggerUpgradeEvent extends Event implements Cancellable {
	
	/**
	 * One list shared by every instance of this event; Bukkit looks it up via getHandlerList, so
	 * both accessors must hand back this same object.
	 */
	private static final HandlerList HANDLERS = new HandlerList();
	
	/**
	 * Nullable, so listeners must check it before use.
	 */
	private final @Nullable Player player;
	private final Arena arena;
	private final Team team;
	private final UpgradeLevel upgradeLevel;
	/**
	 * With the shorter constructor these four flags keep Java's default of false until a listener
	 * sets them.
	 */
	private boolean takingFromQueue;
	private boolean broadcastingTitle;
	private boolean broadcastingMessage;
	private boolean broadcastingSound;
	private boolean cancelled = false;
	
	public PlayerTriggerUpgradeEvent(@Nullable Player player, Arena arena, Team team, UpgradeLevel upgradeLevel){
		this.player = player;
		this.arena = arena;
		this.team = team;
		this.upgradeLevel = upgradeLevel;
	}
	
	public PlayerTriggerUpgradeEvent(@Nullable Player player, Arena arena, Team team, UpgradeLevel upgradeLevel, boolean takingFromQueue, boolean broadcastingTitle, boolean broadcastingMessage, boolean broadcastingSound){
		this.player = player;
		this.arena = arena;
		this.team = team;
		this.upgradeLevel = upgradeLevel;
		this.takingFromQueue = takingFromQueue;
		this.broadcastingTitle = broadcastingTitle;
		this.broadcastingMessage = broadcastingMessage;
		this.broadcastingSound = broadcastingSound;
	}
	
	public @Nullable Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public Team getTeam(){
		return this.team;
	}
	
	public UpgradeLevel getUpgradeLevel(){
		return this.upgradeLevel;
	}
	
	public boolean isTakingFromQueue(){
		return this.takingFromQueue;
	}
	
	public void setTakingFromQueue(boolean takingFromQueue){
		this.takingFromQueue = takingFromQueue;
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
	
	public boolean isBroadcastingSound(){
		return this.broadcastingSound;
	}
	
	public void setBroadcastingSound(boolean broadcastingSound){
		this.broadcastingSound = broadcastingSound;
	}
	
	/**
	 * Not cached: each call asks the level, so the result always matches
	 * getUpgradeLevel().getAmplifier() at that moment.
	 */
	public double getAmplifier(){
		return this.upgradeLevel.getAmplifier();
	}
	
	public int getDuration(){
		return this.upgradeLevel.getDuration();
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
