/*
 * Describes a player opening the upgrade shop, and listeners may cancel it. Arena and team are
 * both nullable, so the event can also fire outside a team game. Listeners can replace the layout
 * and its accompanying data, while the cause stays fixed.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeShopOpenCause;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerOpenUpgradeShopEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final @Nullable Arena arena;
	/**
	 * Null when the player has no team, or when there is no arena.
	 */
	private final @Nullable Team team;
	/**
	 * Mutable through setLayout, and no null check guards it.
	 */
	private UpgradeShopLayout layout;
	private final UpgradeShopOpenCause cause;
	/**
	 * Untyped data handed to the layout. The layout decides how it is read.
	 */
	private @Nullable Object layoutData;
	private boolean cancelled = false;
	
	public PlayerOpenUpgradeShopEvent(Player player, @Nullable Arena arena, @Nullable Team team, UpgradeShopLayout layout, UpgradeShopOpenCause cause, @Nullable Object layoutData){
		this.player = player;
		this.arena = arena;
		this.team = team;
		this.layout = layout;
		this.cause = cause;
		this.layoutData = layoutData;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public @Nullable Arena getArena(){
		return this.arena;
	}
	
	public @Nullable Team getTeam(){
		return this.team;
	}
	
	public UpgradeShopLayout getLayout(){
		return this.layout;
	}
	
	public void setLayout(UpgradeShopLayout layout){
		this.layout = layout;
	}
	
	public UpgradeShopOpenCause getCause(){
		return this.cause;
	}
	
	public @Nullable Object getLayoutData(){
		return this.layoutData;
	}
	
	public void setLayoutData(@Nullable Object layoutData){
		this.layoutData = layoutData;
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
