/*
 * Reports a change to one string-valued player property, keyed by name, and listeners may cancel
 * it. The async flag goes to Bukkit's Event constructor, which marks whether the event is fired
 * off the main thread. Listeners can replace the new value before dispatch ends.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.player.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerPropertyChangeEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final PlayerProperties properties;
	/**
	 * Distinguishes a change that came from elsewhere from a local one, as set by the caller. The
	 * event does not interpret it.
	 */
	private final boolean remote;
	private final String key;
	/**
	 * Null when the property had no previous value.
	 */
	private final @Nullable String oldValue;
	/**
	 * Null is allowed, so a listener can set the value to absent. There is no check against the
	 * old value.
	 */
	private @Nullable String newValue;
	private boolean cancelled = false;
	
	public PlayerPropertyChangeEvent(PlayerProperties properties, boolean remote, boolean async, String key, @Nullable String oldValue, @Nullable String newValue){
		super(async);
		
		this.properties = properties;
		this.remote = remote;
		this.key = key;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
	
	public PlayerProperties getProperties(){
		return this.properties;
	}
	
	public boolean isRemote(){
		return this.remote;
	}
	
	public String getKey(){
		return this.key;
	}
	
	public @Nullable String getOldValue(){
		return this.oldValue;
	}
	
	public @Nullable String getNewValue(){
		return this.newValue;
	}
	
	public void setNewValue(@Nullable String newValue){
		this.newValue = newValue;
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
