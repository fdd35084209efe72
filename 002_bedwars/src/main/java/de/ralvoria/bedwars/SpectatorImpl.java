package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.game.spectator.Spectator;

import org.bukkit.entity.Player;

public class SpectatorImpl implements Spectator {

	private final Player player;
	private final Arena2 arena;
	private final SpectateReason reason;
	/**
	 * Stamped when this object is built, before the join event may cancel the join.
	 */
	private final long enterTime;

	public SpectatorImpl(final Player player, final Arena2 arena, final SpectateReason reason) {
		this.player = player;
		this.arena = arena;
		this.reason = reason;
		this.enterTime = System.currentTimeMillis();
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
	public long getEnterTime() {
		return enterTime;
	}

	@Override
	public boolean isPresent() {
		// Compares by equality against the registered values, so an instance that was removed or
		// replaced reports false.
		return SpectatorManager.spectators.containsValue(this);
	}

	@Override
	public boolean kick(final KickSpectatorReason reason) {
		return SpectatorManager.leave(this.player, reason);
	}

	public void giveSpectatorItems() {
		// Clears the player before the hotbar is filled.
		ParseUtil.resetPlayer(this.player);

		// give items
		for (SpectatorHotbarItem item: Hooks.spectatorItems.getAll()) {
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
