package de.ralvoria.bedwars.api.event;

import de.ralvoria.bedwars.Arena2;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerJoinArenaEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Player player;
	private final Arena2 arena;
	private @Nullable String failReason;
	
	public PlayerJoinArenaEvent(Player player, Arena2 arena){
		this.player = player;
		this.arena = arena;
	}
	
	public Player getPlayer(){
		return this.player;
	}
	
	public Arena2 getArena(){
		return this.arena;
	}
	
	public @Nullable String getFailReason(){
		return this.failReason;
	}
	
	public void setFailReason(@Nullable String failReason){
		this.failReason = failReason;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
