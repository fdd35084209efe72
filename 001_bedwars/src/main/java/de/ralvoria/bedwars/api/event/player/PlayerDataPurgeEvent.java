/*
 * Cancellable Bukkit event describing a purge of stored player data: which player or all players,
 * which kinds of data, and whether only memory is affected. The two constructors differ only in
 * statSetIds, which the shorter one leaves null. Every field but the cancel flag is final, so
 * listeners can inspect the request and cancel it, but not narrow it.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerDataPurgeEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	/**
	 * Nullable, so listeners must not assume a command sender is attached.
	 */
	private final @Nullable CommandSender sender;
	/**
	 * A null UUID stands for every player; isPurgingAllPlayers derives its answer solely from
	 * this.
	 */
	private final @Nullable UUID playerUUID;
	private final boolean purgingStats;
	private final boolean purgingAchievements;
	private final boolean purgingProperties;
	private final boolean memoryOnly;
	/**
	 * Null when built with the six-argument constructor; listeners must null-check it before
	 * iterating.
	 */
	private final @Nullable Set<String> statSetIds;
	private boolean cancelled = false;
	
	public PlayerDataPurgeEvent(@Nullable CommandSender sender, @Nullable UUID playerUUID, boolean purgingStats, boolean purgingAchievements, boolean purgingProperties, boolean memoryOnly){
		this.sender = sender;
		this.playerUUID = playerUUID;
		this.purgingStats = purgingStats;
		this.purgingAchievements = purgingAchievements;
		this.purgingProperties = purgingProperties;
		this.memoryOnly = memoryOnly;
		// Final fields must be assigned, so this constructor sets statSetIds to null rather than
		// to an empty set.
		this.statSetIds = null;
	}
	
	public PlayerDataPurgeEvent(@Nullable CommandSender sender, @Nullable UUID playerUUID, boolean purgingStats, boolean purgingAchievements, boolean purgingProperties, boolean memoryOnly, @Nullable Set<String> statSetIds){
		this.sender = sender;
		this.playerUUID = playerUUID;
		this.purgingStats = purgingStats;
		this.purgingAchievements = purgingAchievements;
		this.purgingProperties = purgingProperties;
		this.memoryOnly = memoryOnly;
		this.statSetIds = statSetIds;
	}
	
	public @Nullable CommandSender getSender(){
		return this.sender;
	}
	
	public @Nullable UUID getPlayerUUID(){
		return this.playerUUID;
	}
	
	public boolean isPurgingStats(){
		return this.purgingStats;
	}
	
	public boolean isPurgingAchievements(){
		return this.purgingAchievements;
	}
	
	public boolean isPurgingProperties(){
		return this.purgingProperties;
	}
	
	public boolean isMemoryOnly(){
		return this.memoryOnly;
	}
	
	public @Nullable Set<String> getStatSetIds(){
		return this.statSetIds;
	}
	
	/**
	 * True exactly when playerUUID is null; for example, new PlayerDataPurgeEvent(s, null, true,
	 * false, false, false) reports true here whatever the purge flags say.
	 */
	public boolean isPurgingAllPlayers(){
		return this.playerUUID == null;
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
