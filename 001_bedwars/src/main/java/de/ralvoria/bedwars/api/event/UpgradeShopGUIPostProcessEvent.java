/*
 * A Bukkit event that carries the GUI built for a player's upgrade shop layout. Listeners can
 * replace or clear it through setGui. Unlike the shop variant, it has no page.
 */
package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.GUI;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class UpgradeShopGUIPostProcessEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final UpgradeShopLayout layout;
	/**
	 * The only mutable field, and it may be null.
	 */
	private @Nullable GUI gui;
	
	public UpgradeShopGUIPostProcessEvent(Player player, UpgradeShopLayout layout, @Nullable GUI gui){
		this.player = player;
		this.layout = layout;
		this.gui = gui;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public UpgradeShopLayout getLayout(){
		return this.layout;
	}
	
	public @Nullable GUI getGUI(){
		return this.gui;
	}
	
	public void setGui(@Nullable GUI gui){
		this.gui = gui;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
