package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.tools.gui.GUI;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Describes a player about to be shown one of the plugin's GUIs, and listeners may cancel it. The
 * GUI is passed as an already built object, and UIType tells which of the three screens it is. The
 * cancelled flag starts false.
 */
public class PlayerOpenUIEvent extends Event implements Cancellable {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final GUI gui;
	private final UIType type;
	private boolean cancelled = false;
	
	public PlayerOpenUIEvent(Player player, GUI gui, UIType type){
		this.player = player;
		// The GUI reference is stored as given, so a listener sees the same instance that would be
		// opened.
		this.gui = gui;
		this.type = type;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public GUI getGui(){
		return this.gui;
	}
	
	public UIType getType(){
		return this.type;
	}
	
	public enum UIType {
		ACHIEVEMENTS,
		LOBBY_VOTE_ARENA,
		SPECTATOR_VIEW_PLAYERS;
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
