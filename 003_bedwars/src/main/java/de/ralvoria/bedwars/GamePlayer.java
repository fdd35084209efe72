package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.SpectateReason;
import de.ralvoria.bedwars.game.arena.Arena;

import org.bukkit.entity.Player;

/**
 * Immutable record of a player attached to an arena, with the spectate reason and when the record
 * was made.
 */
public class GamePlayer {

	private final Player player;
	private final Arena arena;
	private final SpectateReason reason;
	private final long joinTime;

	public GamePlayer(final Player player, final Arena arena, final SpectateReason reason) {
		this.player = player;
		this.arena = arena;
		this.reason = reason;

		// Join time is in epoch milliseconds, taken when this object is created.
		this.joinTime = System.currentTimeMillis();
	}

	public Player getPlayer(){
		return this.player;
	}

	public Arena getArena(){
		return this.arena;
	}

	public SpectateReason getReason(){
		return this.reason;
	}

	public long getJoinTime(){
		return this.joinTime;
	}
}
