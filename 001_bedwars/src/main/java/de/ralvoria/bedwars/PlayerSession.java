package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.Instant;

import org.bukkit.entity.Player;

/**
 * One player's stay as spectator in an arena. Its state counts only while SpectatorManager holds
 * this exact instance.
 */
public class PlayerSession implements Spectator {

	private final Player player;
	private final Arena2 arena;
	private final SpectateReason reason;
	/**
	 * Unless given, stamped when this object is built, before the join event may cancel the join.
	 */
	private final Instant enterTime;
	/**
	 * Volatile, since the flags may be read on another thread than the one that sets them.
	 */
	private volatile boolean applied = false, kicking = false;

	public PlayerSession(final Player player, final Arena2 arena, final SpectateReason reason, @Nullable final Instant enterTime) {
		this.player = player;
		this.arena = arena;
		this.reason = reason;
		this.enterTime = enterTime != null ? enterTime : Instant.now();
	}

	public Arena2 getNativeArena() {
		return arena;
	}

	@Override
	public Player getPlayer() {
		return player;
	}

	@Override
	public de.ralvoria.bedwars.api.arena.Arena getArena() {
		return arena.getApiArena();
	}

	@Override
	public SpectateReason getReason() {
		return reason;
	}

	@Override
	public Instant getEnterTime() {
		return enterTime;
	}

	@Override
	public boolean isPresent() {
		// Compares by identity with the record that the manager holds for the player, so an
		// instance that was removed or replaced reports false.
		return SpectatorManager.getSpectator(this.player) == this;
	}

	@Override
	public boolean kick(final KickSpectatorReason reason) {
		return SpectatorManager.kick(this.player, reason);
	}

	public boolean isEnded() {
		// A session that is being kicked already counts as ended before the manager drops it.
		return this.kicking || !isPresent();
	}

	public boolean isInvalid() {
		// It is also invalid once the player is offline, even while it is still registered.
		return !this.player.isOnline() || isEnded();
	}

	public void markApplied() {
		this.applied = true;
	}

	public void markKicking(final boolean kicking) {
		this.kicking = kicking;
	}

	public boolean isProcessingKick() {
		return this.kicking;
	}

	public void giveSpectatorItems() {
		SpectateData.giveItems(this);
	}
}
