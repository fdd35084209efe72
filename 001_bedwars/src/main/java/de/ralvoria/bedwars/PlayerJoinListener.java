/*
 * Prepares each joining player in two passes ordered by event priority. The NORMAL pass can hide
 * the join message and injects a network handler for hologram interaction. It requests the bungee
 * server name, tells admins about updates and flushes cached stats, leaderboard and achievement
 * data before reloading the leaderboard entry. It then records the username, login time and login
 * instant, and sends a team with hidden name tags. The HIGHEST pass, which runs later for the same
 * event, registers the player's state, moves players standing in an arena to the hub, tries a
 * disconnect rejoin and otherwise schedules autojoin.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.tools.NMSHelper;

import java.time.Instant;
import java.util.Collections;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerJoin(PlayerJoinEvent event) {
		final Player player = event.getPlayer();
		final UUID uuid = player.getUniqueId();

		if (!Config2.server_joinquitmessage_enabled)
			event.setJoinMessage("");

		// Players already gone by the time handlers run are skipped entirely.
		if (!player.isOnline())
			return;

		// Inject the network handler
		{
			final PlayerNetworkHandler nettyInjection = new PlayerNetworkHandler(player, HologramInteractHandler.INSTANCE);

			nettyInjection.inject();

			// The injected handler is kept in player metadata under NETTY_INJECTION so other code
			// can reach it later.
			ServiceRegistry.playerMetadata.set(player, PlayerAction.MetadataKey.NETTY_INJECTION, nettyInjection);
		}

		ServiceRegistry.bungeeChannel.requestServerName();

		// Check for an update
		{
			if (Permissions.ADMIN.has(player) && ServiceRegistry.disconnectHandler.hasUpdate()) {
				player.sendMessage(MessageBuilder.ofConfig(Message.newUpdate)
						.done(player) + ChatColor.BLUE + " [" + ServiceRegistry.disconnectHandler.getNewestVersion() + "]");
			}
		}

		// Cached stats for this UUID are dropped and pending leaderboard and achievement data
		// saved before the entry is loaded again below.
		PlayerStats2.unload(uuid);
		LeaderboardEntry.saveIfLoaded(uuid);
		PlayerAchievements.saveIfDirty(uuid);

		// Store username and last login
		LeaderboardEntry.loadAndAcquireForPlayer(player, entry -> {
			entry.set("bedwars:username", BukkitLookup.getRealName(player));
			// The last login is stored as a string of epoch milliseconds.
			entry.set("bedwars:last_login", "" + System.currentTimeMillis());
		});
			
		// Store spawn/login time
		ServiceRegistry.playerMetadata.set(player, PlayerAction.MetadataKey.LOGIN_TIME, Instant.now());

		// Send a team whose name tags are never visible
		{
			final ScoreboardTeam2 team = new ScoreboardTeam2();

			team.setName(ScoreboardTeam2.prefixName("hn"));
			// The team holds only the hidden NPC skin name and is sent only to the joining player.
			team.setEntries(Collections.singleton(NPCSkin.HIDDEN_NAME));
			team.setNameTagVisibility(ScoreboardTeam2.NameVisibility.NEVER);
			
			ServerVersion.getNms().sendTeam(Collections.singleton(player), team);
		}
	}

	/**
	 * At HIGHEST priority this runs after onPlayerJoin within the same event.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPlayerJoinAutoJoin(PlayerJoinEvent event) {
		final Player player = event.getPlayer();

		if (!player.isOnline())
			return;

		// add player
		ServiceRegistry.playerStateStore.onJoin(player, true, false);

		// if somehow we end up in a map, then get to the lobby
		if (ServiceRegistry.arenaManager.getArenaAt(event.getPlayer().getLocation()) != null)
			ServiceRegistry.teleportManager.teleportToHub(event.getPlayer(), false);

		// Players who rejoin an arena they disconnected from stop after the tab list refresh and
		// never auto-join.
		BukkitLookup.refreshTabList(player);

		// rejoin after a disconnect
		if (ServiceRegistry.rejoinManager.rejoinAfterDisconnect(player))
			return;

		// autojoin
		if (Config2.autojoin_enabled && !Config2.autojoin_only_send_back) {
			final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(Config2.autojoin_arena);

			// If the configured name resolves to no local arena, the player is kicked at once with
			// a not-found message naming it.
			if (arena != null) {
				// The task runs after 10 ticks (half a second at 20 ticks per second); it checks
				// again that the player is online and respawns a dead player before adding them.
				Bukkit.getScheduler().scheduleSyncDelayedTask(MBedwars.instance, new Runnable() {
					@Override
					public void run() {
						if (!player.isOnline())
							return;

						if (player.isDead())
							NMSHelper.get().simulatePlayerClickingRespawn(player);

						// On failure, Kick disconnects the player with the error, BungeeCord shows
						// the error and connects them to the configured lobby server, and Nothing
						// only shows the error.
						if (Config2.autojoin_way == ConfigManager2.KickAction.Kick) {
							final String error = arena.tryAddPlayer(player, AddPlayerCause.AUTO_JOIN);

							if (error != null)
								player.kickPlayer(error);
						} else if (Config2.autojoin_way == ConfigManager2.KickAction.BungeeCord) {
							final String error = arena.tryAddPlayer(player, AddPlayerCause.AUTO_JOIN);

							if (error != null) {
								player.sendMessage(error);
								ServiceRegistry.bungeeChannel.connectPlayer(player, Config2.autojoin_way_bungeecord_lobby);
							}
						} else if (Config2.autojoin_way == ConfigManager2.KickAction.Nothing) {
							final String error = arena.tryAddPlayer(player, AddPlayerCause.AUTO_JOIN);

							if (error != null)
								player.sendMessage(error);
						}
					}
				}, 10L);
			} else
				player.kickPlayer(MessageBuilder.ofConfig(Message.NotFound_Arena)
					.setPlaceholder("arena", Config2.autojoin_arena).done(player));
		}
	}
	
}
