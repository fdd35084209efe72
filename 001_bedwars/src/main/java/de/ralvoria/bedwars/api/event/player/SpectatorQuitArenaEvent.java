/*
 * A notification, not cancellable, for a spectator leaving an arena, with the KickSpectatorReason.
 * Player and arena are looked up on the spectator each time they are asked for.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.Spectator;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class SpectatorQuitArenaEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	private final Spectator spectator;
	private final KickSpectatorReason reason;
	
	public SpectatorQuitArenaEvent(Spectator spectator, KickSpectatorReason reason){
		this.spectator = spectator;
		this.reason = reason;
	}
	
	public Spectator getSpectator(){
		return this.spectator;
	}
	
	public KickSpectatorReason getReason(){
		return this.reason;
	}
	
	public Player getPlayer(){
		return this.spectator.getPlayer();
	}
	
	/**
	 * Comes from the spectator at call time; no arena is stored in this event.
	 */
	public Arena getArena(){
		return this.spectator.getArena();
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
