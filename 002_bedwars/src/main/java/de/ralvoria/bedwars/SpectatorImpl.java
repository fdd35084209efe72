package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.game.spectator.Spectator;

import java.time.Instant;

import org.bukkit.entity.Player;

public class SpectatorImpl implements Spectator {

	private final Player player;
	private final Arena2 arena;
	private final SpectateReason reason;
	/**
	 * Stamped when this object is built, before the join event may cancel the join.
	 */
	private final Instant enterTime;

	public SpectatorImpl(final Player player, final Arena2 arena, final SpectateReason reason) {
		this.player = player;
		this.arena = arena;
		this.reason = reason;
		this.enterTime = Instant.now();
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
		return SpectatorManager.getSpectator(this.player) == (Spectator) this;
	}

	@Override
	public boolean kick(final KickSpectatorReason reason) {
		return SpectatorManager.kick(this.player, reason);
	}

	public void giveSpectatorItems() {
		// Clears the player before the hotbar is filled.
		ParseUtil.resetPlayer(this.player);

		// give items
		for (SpectatorHandler item: Registries.teamData.getValues()) {
			// found an item with a show condition which is not fulfilled
			if (item.getHandler() != null && !item.getHandler().isVisible(this, item))
				continue;

		    // Cloned so the per-player display name leaves the shared template item untouched.
		    player.getInventory().setItem(
		    		item.getSlot(),
					ItemUtils.setDisplayName(item.getItem().clone(), item.getName(this.player)));
		}
	}
}
