package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.api.gui.GUI;
import de.ralvoria.bedwars.game.shop.design.ShopDesign;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ShopGUIBuildEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final ShopDesign design;
	private @Nullable GUI gui;
	
	public ShopGUIBuildEvent(Player player, ShopDesign design, @Nullable GUI gui){
		this.player = player;
		this.design = design;
		this.gui = gui;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public ShopDesign getDesign(){
		return this.design;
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
