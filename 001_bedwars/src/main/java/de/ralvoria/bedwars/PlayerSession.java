package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.Instant;

import org.bukkit.entity.Player;

/**
 * One player spectating one arena, from the moment he is added until he is kicked. The
 * {@link SpectatorManager} creates, registers and ends the sessions.
 */
public class PlayerSession implements Spectator {

	private final Player player;
	private final Arena2 arena;
	private final SpectateReason reason;
	private final Instant enterTime;

	/** Whether the spectator state (game mode, effects, visibility) has been applied. */
	private volatile boolean applied = false;
	/** Whether the session is being torn down right now. */
	private volatile boolean kicking = false;

	public PlayerSession(Player player, Arena2 arena, SpectateReason reason, @Nullable Instant enterTime) {
		this.player = player;
		this.arena = arena;
		this.reason = reason;
		this.enterTime = enterTime != null ? enterTime : Instant.now();
	}

	/** The arena as the API sees it. */
	@Override
	public Arena getArena() {
		return this.arena.getApi();
	}

	public Arena2 getNativeArena() {
		return this.arena;
	}

	@Override
	public Player getPlayer() {
		return this.player;
	}

	@Override
	public SpectateReason getReason() {
		return this.reason;
	}

	@Override
	public Instant getEnterTime() {
		return this.enterTime;
	}

	/**
	 * Whether this session is the one that the spectator manager holds for the player.
	 */
	@Override
	public boolean isPresent() {
		return SpectatorManager.getSpectator(this.player) == this;
	}

	/**
	 * Whether the session is over: it is no longer registered, or it is being kicked.
	 */
	public boolean isEnded() {
		return this.kicking || !isPresent();
	}

	/**
	 * Whether the session may not be used any more (the player left or it ended).
	 */
	public boolean isInvalid() {
		return !this.player.isOnline() || isEnded();
	}

	public boolean isApplied() {
		return this.applied;
	}

	public void markApplied() {
		this.applied = true;
	}

	public void markKicking(boolean kicking) {
		this.kicking = kicking;
	}

	public boolean isProcessingKick() {
		return this.kicking;
	}

	@Override
	public boolean kick(KickSpectatorReason reason) {
		return SpectatorManager.kick(this.player, reason);
	}
}
