/*
 * Describes a player opening a shop, with or without an arena, and listeners may cancel it. The
 * cause is fixed. Listeners can swap the layout, choose a starting page, or replace the layout
 * data through the setters. The event hands back whatever values the fields hold once dispatch
 * ends.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerOpenShopEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	/**
	 * Null when the shop is opened outside an arena.
	 */
	private final @Nullable Arena arena;
	/**
	 * Not final, so setLayout can replace it. The setter adds no null check.
	 */
	private ShopLayout layout;
	private final ShopOpenCause cause;
	/**
	 * Null means no specific page was chosen.
	 */
	private @Nullable ShopPage page;
	/**
	 * Untyped data passed along with the layout. Its meaning depends on the layout that reads it.
	 */
	private @Nullable Object layoutData;
	private boolean cancelled = false;
	
	public PlayerOpenShopEvent(Player player, @Nullable Arena arena, ShopLayout layout, ShopOpenCause cause, @Nullable ShopPage page, @Nullable Object layoutData){
		this.player = player;
		this.arena = arena;
		this.layout = layout;
		this.cause = cause;
		this.page = page;
		this.layoutData = layoutData;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public @Nullable Arena getArena(){
		return this.arena;
	}
	
	public ShopLayout getLayout(){
		return this.layout;
	}
	
	public void setLayout(ShopLayout layout){
		this.layout = layout;
	}
	
	/**
	 * Final, because the reason the shop was opened cannot be rewritten by listeners.
	 */
	public ShopOpenCause getCause(){
		return this.cause;
	}
	
	public @Nullable ShopPage getPage(){
		return this.page;
	}
	
	public void setPage(@Nullable ShopPage page){
		this.page = page;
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
