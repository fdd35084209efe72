package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.upgrade.QueuedTrap;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Describes removing a queued trap from a team's upgrade state in an arena, and listeners may
 * cancel it. The acting player may be absent, so the removal can also happen without a player.
 */
public class PlayerRemoveTrapEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	/**
	 * Null when no player triggered the removal.
	 */
	private final @Nullable Player player;
	private final Arena arena;
	/**
	 * The upgrade state that holds the queued trap being removed.
	 */
	private final UpgradeState upgradeState;
	private final QueuedTrap trap;
	private boolean cancelled = false;
	
	public PlayerRemoveTrapEvent(@Nullable Player player, Arena arena, UpgradeState upgradeState, QueuedTrap trap){
		this.player = player;
		this.arena = arena;
		this.upgradeState = upgradeState;
		this.trap = trap;
	}
	
	public @Nullable Player getPlayer(){
		return this.player;
	}
	
	public Arena getArena(){
		return this.arena;
	}
	
	public UpgradeState getUpgradeState(){
		return this.upgradeState;
	}
	
	public QueuedTrap getTrap(){
		return this.trap;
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
