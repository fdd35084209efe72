package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.game.shop.design.ShopDesignData;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerOpenShopEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private ShopDesignData design;
	private boolean cancelled = false;
	
	public PlayerOpenShopEvent(Player player, ShopDesignData design){
		this.player = player;
		this.design = design;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public ShopDesignData getDesign(){
		return this.design;
	}
	
	public void setDesign(ShopDesignData design){
		this.design = design;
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
