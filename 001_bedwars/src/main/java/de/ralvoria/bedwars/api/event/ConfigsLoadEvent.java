/*
 * A Bukkit event that reports a finished configuration load: who asked for it, how long it took,
 * and whether it was a reload.
 */
package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.Duration;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ConfigsLoadEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	/**
	 * May be null, so listeners must check it before sending anything.
	 */
	private final @Nullable CommandSender sender;
	private final Duration duration;
	private final boolean reload;
	
	public ConfigsLoadEvent(@Nullable CommandSender sender, Duration duration, boolean reload){
		this.sender = sender;
		this.duration = duration;
		this.reload = reload;
	}
	
	/**
	 * Converts milliseconds to a Duration: 1500 becomes 1.5 seconds.
	 */
	public ConfigsLoadEvent(@Nullable CommandSender sender, long durationMillis, boolean reload){
		this(sender, Duration.ofMillis(durationMillis), reload);
	}
	
	public @Nullable CommandSender getSender(){
		return this.sender;
	}
	
	public Duration getDuration(){
		return this.duration;
	}
	
	/**
	 * Returns the flag exactly as the caller passed it.
	 */
	public boolean isReload(){
		return this.reload;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
