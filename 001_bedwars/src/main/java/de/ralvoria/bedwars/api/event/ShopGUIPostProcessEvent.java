/*
 * A Bukkit event that carries the GUI built for a player's shop layout and page. Listeners can
 * swap that GUI for another or clear it through setGui. The GUI is the only field that can change.
 */
package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.GUI;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ShopGUIPostProcessEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final ShopLayout layout;
	/**
	 * The page may be null.
	 */
	private final @Nullable ShopPage page;
	/**
	 * Not final, so setGui can replace it. It may also be null.
	 */
	private @Nullable GUI gui;
	
	public ShopGUIPostProcessEvent(Player player, ShopLayout layout, @Nullable ShopPage page, @Nullable GUI gui){
		this.player = player;
		this.layout = layout;
		this.page = page;
		this.gui = gui;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public ShopLayout getLayout(){
		return this.layout;
	}
	
	public @Nullable ShopPage getPage(){
		return this.page;
	}
	
	public @Nullable GUI getGUI(){
		return this.gui;
	}
	
	/**
	 * Accepts null as well as a replacement GUI.
	 */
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
