/*
 * Singleton listener that turns a player's decoded packet events into hologram actions via the
 * shared hologram viewer registry. Interact and attack resolve the hologram by entity id in the
 * player's world and need the player within 4 blocks. If the hologram event has registered
 * listeners, it is fired on the main thread and may cancel the action. Otherwise the hologram
 * callbacks run straight on the calling Netty thread. Leave and position are passed on to the
 * registry.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerInteractHologramEntityEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class SessionType implements PlayerInteractionListener {

	public static final SessionType INSTANCE = new SessionType();

	private SessionType() {
	}

	@Override
	public void onInteract(Player player, int entityId) {
		final HologramHandle holo = BedwarsGlobals.hologramViewers.getHologramByEntityId(player.getWorld(), entityId);

		// Exactly 4 blocks still counts; any greater distance, or an unknown id, is ignored.
		if (holo == null || holo.getLocation().distance(player.getLocation()) > 4.D)
			return;

		fire(new PlayerInteractHologramEntityEvent(player, holo.getHologramEntity(), false), () -> {
			holo.getHologramEntity().getListeners()
				.forEach(hc -> hc.onInteract(player));
		});
	}

	@Override
	public void onAttack(Player player, int entityId) {
		final HologramHandle holo = BedwarsGlobals.hologramViewers.getHologramByEntityId(player.getWorld(), entityId);

		if (holo == null || holo.getLocation().distance(player.getLocation()) > 4.D)
			return;

		final float damage = VersionAdapter.getServerInfo().getAttackDamage(player);
		// Attacks whose damage, as the version adapter reports it, is zero or less never reach the
		// hologram.
		if (damage <= 0.f)
			return;

		fire(new PlayerInteractHologramEntityEvent(player, holo.getHologramEntity(), true), () -> {
			holo.getHologramEntity().getListeners()
				.forEach(hc -> hc.onAttack(player, damage));
		});
	}

	@Override
	public void onLeave(Player player) {
		BedwarsGlobals.hologramViewers.removePlayer(player);
	}

	/**
	 * The y parameter receives the chunk z coordinate passed through from handlePosition.
	 */
	@Override
	public void onPosition(Player player, int x, int y) {
		BedwarsGlobals.hologramViewers.handlePosition(player, x, y);
	}

	private void fire(PlayerInteractHologramEntityEvent event, Runnable runnable) {
		// If no listeners, then execute on current thread
		if (PlayerInteractHologramEntityEvent.getHandlerList().getRegisteredListeners().length == 0) {
			runnable.run();
		} else {
			// With listeners present, the event is called on the main thread and a cancelled event
			// skips the hologram callbacks.
			MainThread.runSync(() -> {
				Bukkit.getPluginManager().callEvent(event);

				if (event.isCancelled())
					return;

				runnable.run();
			});
		}
	}

}
