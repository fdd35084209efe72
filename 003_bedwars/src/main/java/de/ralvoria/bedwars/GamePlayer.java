/*
 * Holds a player's presence in an arena: the player, the arena, the spectate reason given on
 * creation, and the time the object was made. All of these are fixed once the object is built.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.SpectateReason;

import org.bukkit.entity.Player;

public class GamePlayer {

	private final Player player;
	private final Arena2 arena;
	private final SpectateReason reason;
	/**
	 * Wall-clock milliseconds since the epoch, taken in the constructor.
	 */
	private final long joinTime;

	public GamePlayer(final Player player, final Arena2 arena, final SpectateReason reason) {
		this.player = player;
		this.arena = arena;
		this.reason = reason;

		this.joinTime = System.currentTimeMillis();
	}

	public Player getPlayer(){
		return this.player;
	}

	public Arena2 getArena(){
		return this.arena;
	}

	public SpectateReason getReason(){
		return this.reason;
	}

	public long getJoinTime(){
		return this.joinTime;
	}
}
