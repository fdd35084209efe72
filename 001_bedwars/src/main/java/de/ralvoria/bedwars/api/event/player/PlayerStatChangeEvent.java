package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.player.PlayerStats;

import org.apache.commons.lang.Validate;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Reports a change to one numeric player stat, keyed by name, and listeners may cancel it. The
 * async flag goes to Bukkit's Event constructor. Listeners can replace the new value, but never
 * with null.
 */
public class PlayerStatChangeEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final PlayerStats stats;
	/**
	 * Set by the caller to mark a change that came from elsewhere. The event does not interpret
	 * it.
	 */
	private final boolean remote;
	private final String key;
	/**
	 * Values are held as Number, so integer and decimal stats share the one event type.
	 */
	private final Number oldValue;
	private Number newValue;
	private boolean cancelled = false;
	
	public PlayerStatChangeEvent(PlayerStats stats, boolean remote, boolean async, String key, Number oldValue, Number newValue){
		super(async);
		
		this.stats = stats;
		this.remote = remote;
		this.key = key;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
	
	public PlayerStats getStats(){
		return this.stats;
	}
	
	public boolean isRemote(){
		return this.remote;
	}
	
	public String getKey(){
		return this.key;
	}
	
	public Number getOldValue(){
		return this.oldValue;
	}
	
	public Number getNewValue(){
		return this.newValue;
	}
	
	public void setNewValue(Number newValue){
		// Commons Lang Validate throws IllegalArgumentException on null, so the new value cannot
		// be cleared here. The constructor does not apply this check.
		Validate.notNull(newValue, "newValue");
		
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
