/*
 * Cancellable Bukkit event raised with a player, the single achievement concerned and the player's
 * whole achievements collection. Its async flag is either passed in directly or, by the shorter
 * constructor, taken from the current thread.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.player.PlayerAchievement;
import de.ralvoria.bedwars.api.player.PlayerAchievements;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerEarnAchievementEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final PlayerAchievement achievement;
	private final PlayerAchievements achievements;
	private boolean cancelled = false;
	
	public PlayerEarnAchievementEvent(Player player, PlayerAchievement achievement, PlayerAchievements achievements){
		// Main thread gives false, any other thread true; Bukkit rejects sync events fired off the
		// main thread and async ones fired on it, so the event must be fired where it was built.
		this(player, achievement, achievements, !Bukkit.isPrimaryThread());
	}
	
	/**
	 * Lets the caller set the flag directly; it must match the thread the event is later fired on.
	 */
	public PlayerEarnAchievementEvent(Player player, PlayerAchievement achievement, PlayerAchievements achievements, boolean async){
		super(async);
		
		this.player = player;
		this.achievement = achievement;
		this.achievements = achievements;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public PlayerAchievement getAchievement(){
		return this.achievement;
	}
	
	public PlayerAchievements getAchievements(){
		return this.achievements;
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
