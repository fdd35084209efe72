/*
 * Controls player teleports around arenas. Plugin teleports are first checked with the teleport
 * manager, which can cancel a queued teleport or mark one as safe. For arena players, in-game
 * teleports from the allowed causes must land inside the arena. Other long or cross-world
 * teleports fire PlayerTeleportOutOfArenaEvent and may kick the player. Spectators are kept inside
 * the arena they watch, and other players need a permission to teleport into any arena.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.event.player.PlayerTeleportOutOfArenaEvent;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.tools.VarSound;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

public class TeleportListener implements Listener {

	/**
	 * CHORUS_FRUIT, DISMOUNT and EXIT_BED are matched by name, so the set still builds on servers
	 * whose enum lacks those constants.
	 */
	private static final Set<TeleportCause> allowedTeleportCauses = Arrays.stream(TeleportCause.values())
		.filter(tc -> tc == TeleportCause.UNKNOWN || tc == TeleportCause.ENDER_PEARL || tc.name().equals("CHORUS_FRUIT") || tc.name().equals("DISMOUNT") || tc.name().equals("EXIT_BED"))
		.collect(Collectors.toCollection(() -> EnumSet.noneOf(TeleportCause.class)));
	/**
	 * Set only on servers at R3_20 or later; elsewhere it stays null and pearl landings play no
	 * extra sound.
	 */
	private static final VarSound teleportSound = (ServerVersion.getCurrentHandler().isAtLeast(ServerVersion.R3_20) ? VarSound.from(BukkitLookup.getSound("ENTITY_ENDERMAN_TELEPORT")) : null);
	
	@EventHandler
	public void onPlayerTeleport(final PlayerTeleportEvent e) {
		final Player player = e.getPlayer();
		final Location from = e.getFrom(), to = e.getTo();
		final TeleportCause cause = e.getCause();
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);
		byte result; boolean isSafe = false;

		// consumeAsyncTeleport result: 1 cancels the teleport, 6 marks it as safe so that no out-of-arena
		// handling follows, and other values of 2 or more only leave it unsafe.
		if (cause == TeleportCause.PLUGIN) {
			result = ServiceRegistry.teleportManager.consumeAsyncTeleport(player, to);

			// Any result below RESULT_ARRIVED other than RESULT_QUEUED falls through with isSafe
			// still false.
			if (result >= TeleportManager.RESULT_ARRIVED)
				isSafe = (result == TeleportManager.RESULT_ARRIVED_FORCED);

			else if (result == TeleportManager.RESULT_QUEUED) {
				e.setCancelled(true);
				return;
			}
		}
		
		// player is playing
		if (arena != null) {
			// The end lobby still counts as in game unless players are sent back to the lobby at
			// that point.
			final boolean inGame = arena.getStatus() == ArenaStatus.RUNNING || (arena.getStatus() == ArenaStatus.END_LOBBY && !Config2.endlobby_tptolobby);
			
			// Allowed causes only have to land inside the arena. The method returns here either
			// way, so none of the out-of-arena handling below runs for them.
			if (inGame && allowedTeleportCauses.contains(cause)) {
				if (!arena.isInside(to))
					e.setCancelled(true);
				else {
					if (cause == TeleportCause.ENDER_PEARL && teleportSound != null) {
						// play the teleport sound at the destination once the teleport went through
						Bukkit.getScheduler().runTask(MBedwars.instance, () -> {
							if (!e.isCancelled())
								teleportSound.play(to);
						});
					}
				}

				return;
			}

			final boolean otherWorld = !to.getWorld().equals(arena.getWorld());
			final boolean differentWorld = !from.getWorld().equals(to.getWorld());
			// Counts as out of arena when ending in another world, changing worlds, or moving at
			// least 12 blocks (distance squared 144); a 10-block move inside one world does not
			// count. The world checks come first, which keeps distanceSquared from being called
			// across worlds, where Bukkit throws.
			final boolean outofarena = otherWorld || differentWorld || (from.distanceSquared(to) >= 12 * 12);
			
			if (!isSafe && outofarena) {
				final PlayerTeleportOutOfArenaEvent event = new PlayerTeleportOutOfArenaEvent(player, arena.getApiArena(), from, to, cause);

				// call event
				Bukkit.getPluginManager().callEvent(event);
				// A listener cancelling this event skips the kick, but the teleport itself still
				// proceeds.
				if (event.isCancelled())
					return;
				
				// kick out of arena
				final boolean kick = (inGame ? Config2.kick_outofarena : Config2.kick_outofarena_lobby);

				if (kick) {
					// Admins are spared only when the destination is still in the arena's world.
					if (otherWorld || !Permissions.ADMIN.has(player))
						arena.getPlayerKicker().kickPlayer(player, KickReason.TELEPORT);
				}
			}
		
		// player is spectating
		} else {
			final PlayerSession session = SpectatorManager.getSpectator(player);
			
			if (session != null && !session.isInvalid()) {
				final Arena2 spectatingArena = (Arena2) session.getArena().getNative();
				
				// Safe plugin teleports pass for spectators without any checks.
				if (isSafe)
					return;

				// Spectator-mode target teleports are allowed or blocked outright by config, and
				// the target is cleared when blocked; they never reach the location check.
				if (cause == TeleportCause.SPECTATE) {
					if (!Config2.spectator_permit_other_player_view) {
						e.setCancelled(true);
						player.setSpectatorTarget(null);

						return;
					}

					return;
				}

				// Teleports with cause UNKNOWN pass without the location check.
				if (cause == TeleportCause.UNKNOWN)
					return;

				// Leaving the watched arena cancels the teleport and removes the player as a
				// spectator.
				if (!spectatingArena.containsLocation(to)) {
					e.setCancelled(true);
					SpectatorManager.kick(player, KickSpectatorReason.LEAVE);
				}
			} else {
				// Reached when the player is neither playing nor a valid spectator, including a
				// spectator whose session is invalid.
				final Arena2 arena2 = ServiceRegistry.arenaManager.getArenaAt(to);

				// disable teleportation inside arenas
				if (arena2 != null && !Permissions.TELEPORT_INSIDE_ARENA.has(player))
					e.setCancelled(true);
			}
		}
	}
	
}
