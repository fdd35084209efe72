/*
 * Per-player hub that owns the Netty injector and turns calls from the packet handlers into
 * listener events. Interact and attack share one 200 ms throttle. The pending flag is shared
 * state: PendingHandler sets it on a position packet and RespawnHandler clears it on respawn.
 * These calls arrive on the channel's Netty thread.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Player;

public class PlayerPacketHandler {

	private final Player player;
	private final PacketInjector connection;
	private final PlayerInteractionListener listener;
	/**
	 * Set by PendingHandler, read and cleared by RespawnHandler.
	 */
	private boolean pending = false;
	/**
	 * One timestamp for both interact and attack, so either action also throttles the other.
	 */
	private long lastActionTime = 0L;

	public PlayerPacketHandler(Player player, PlayerInteractionListener listener) {
		this.player = player;
		this.connection = new NettyPacketInjector(this);
		this.listener = listener;
	}

	public boolean inject() {
		// Offline players are never injected, so no channel lookup is attempted.
		if (!this.player.isOnline())
			return false;

		return this.connection.inject();
	}

	public boolean eject() {
		if (!this.player.isOnline())
			return false;

		// The injector's result is not used: an online player always gets true here.
		this.connection.eject();
		return true;
	}

	public void handleInteract(final int id) {
		// Events less than 200 ms after the last accepted one are dropped. An attack at 1000 ms
		// blocks an interact at 1150; one at 1200 passes, since 200 is not less than 200.
		if (System.currentTimeMillis() - this.lastActionTime < 200L)
			return;

		this.lastActionTime = System.currentTimeMillis();
		this.listener.onInteract(this.player, id);
	}

	public void handleAttack(final int id) {
		if (System.currentTimeMillis() - this.lastActionTime < 200L)
			return;

		this.lastActionTime = System.currentTimeMillis();
		this.listener.onAttack(this.player, id);
	}

	public void handleLeave() {
		this.listener.onLeave(this.player);
	}

	public void handlePosition(final int x, final int z) {
		this.listener.onPosition(this.player, x, z);
	}

	public Player getPlayer() {
		return this.player;
	}

	public boolean isPending() {
		return this.pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

}
