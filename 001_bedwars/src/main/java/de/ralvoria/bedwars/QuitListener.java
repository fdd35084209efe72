/*
 * Cleans up after a player leaves the server. It ejects their network handler and clears the quit
 * message if join and quit messages are off. It kicks them from their arena for disconnecting and
 * grants rage-quit if that arena is running. Spectating, stats, achievements, leaderboard, GUI,
 * scoreboard, stored data, rejoin, armor tracking and hub teleport state follow. Player metadata
 * is cleared last, after the network handler was read from it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class QuitListener implements Listener {

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event){
		final Player player = event.getPlayer();
		final UUID uuid = player.getUniqueId();
		final PlayerNetworkHandler networkHandler = ServiceRegistry.playerMetadata
				.get(player, PlayerAction.MetadataKey.NETTY_INJECTION);

		if(networkHandler != null)
			networkHandler.eject();

		if(!Config2.server_joinquitmessage_enabled)
			event.setQuitMessage("");

		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		if(arena != null){
			final ArenaPlayersHandler playerHandler = arena.getPlayersHandler();

			playerHandler.kickPlayer(player, KickReason.SERVER_DISCONNECT);

			if(arena.getStatus() == ArenaStatus.RUNNING){
				// The status is read after the kick, so the achievement depends on the arena still
				// running at that point.
				PlayerAchievements.acquireForPlayer(
						player,
						achievements -> achievements.earn(
								DefaultPlayerAchievement.RAGE_QUIT
						)
				);
			}
		}

		SpectatorManager.kick(player, KickSpectatorReason.SERVER_DISCONNECT);
		PlayerStats2.unload(uuid);
		PlayerAchievements.saveIfDirty(uuid);
		LeaderboardEntry.saveIfLoaded(uuid);
		ServiceRegistry.guiManager.removePlayer(player);
		ServiceRegistry.activeScoreboard.hide(player);
		ServiceRegistry.database.getPlayerDataStorage().removePlayer(player.getUniqueId());
		ServiceRegistry.rejoinManager.cancelRejoin(player);
		HiddenArmorManager.untrack(player);
		ServiceRegistry.teleportManager.completeHubTeleport(player);
		ServiceRegistry.playerMetadata.removeAll(player);
	}
}
