/*
 * Chooses where a player respawns, at HIGHEST priority so other listeners' locations are replaced.
 * Spectators go to their spectate location and lobby players to the arena lobby. In a running game
 * a non-fatal death either respawns the player at the team spawn two ticks later, or shows the
 * spectate location and schedules the respawn. A fatal death sends the player to the lobby
 * location and kicks them as a loss one tick later. Outside an arena, bungee auto-join sends the
 * player to the hub location.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerIngameDeathEvent;
import de.ralvoria.bedwars.api.event.player.PlayerIngameRespawnEvent;
import de.ralvoria.bedwars.api.event.player.PlayerKillPlayerEvent;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;

public class RespawnListener implements Listener {

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onPlayerRespawn(final PlayerRespawnEvent e){
		final Player p = e.getPlayer();
		{
			// Check if player is spectating
			final PlayerSession session = SpectatorManager.getSpectator(p);

			if(session != null){
				final Location to = SpectatorManager.getSpectateLocation((Arena2) session.getArena().getNative(), p);

				if(to != null)
					e.setRespawnLocation(to);
				else
					MessageBuilder.ofConfig(Message.SpectatorAdd_Failed_MissingLocation).send(p);

				return;
			}
		}

		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(p);
		// The stored death event is taken out even when the player has no arena, so a stale one
		// doesn't reach a later respawn.
		final PlayerIngameDeathEvent lastDeathEvent = ServiceRegistry.playerMetadata.remove(p, PlayerAction.MetadataKey.AWAITING_RESPAWN_PASSTHROUGH);

		if(arena == null)
			return;

		if(arena.getStatus().isLobby()){
			final Location lobbyLocation = arena.getLobbyLocation()
					.toLocation();

			if(lobbyLocation != null)
				e.setRespawnLocation(lobbyLocation);
		}else if(arena.getStatus() == ArenaStatus.RUNNING){
			p.setGameMode(GameMode.SURVIVAL);

			// player has no record in this arena
			final ArenaPlayersHandler.PlayerRecord record = arena.getPlayersHandler().getRecord(p);

			// A running arena with no record for the player sends them to the hub instead.
			if(record == null){
				ServiceRegistry.teleportManager.teleportToHub(p);

				return;
			}

			final Team team = record.getTeam();
			final boolean isFatalDeath;
			final int deathSpectateDuration;

			// Without a stored death event, fatality comes from the team's bed state and the
			// spectate time from config, with -1 when death spectating is off.
			if(lastDeathEvent != null){
				isFatalDeath = lastDeathEvent.isFatalDeath();
				deathSpectateDuration = lastDeathEvent.getDeathSpectateDuration();
			}else{
				isFatalDeath = arena.getTeamData().isBedDestroyed(team);
				deathSpectateDuration = Config2.death_spectate_enabled ? Config2.death_spectate_time : -1;
			}

			if(!isFatalDeath){
				// A duration of 0 or less respawns directly. The event is built now so its spawn
				// location becomes the respawn point, and respawn() runs two ticks later, after
				// the respawn itself.
				if(deathSpectateDuration <= 0){
					final PlayerIngameRespawnEvent event = arena.getRespawnHandler().createRespawnEvent(p, team);

					e.setRespawnLocation(event.getSpawnLocation());

					Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
						arena.getRespawnHandler().respawn(event, team);
					}, 2);
				}else{
					final Location spectateLocation = SpectatorManager.getSpectateLocation(arena, p);

					if(spectateLocation != null)
						e.setRespawnLocation(spectateLocation);

					arena.getRespawnHandler().scheduleRespawn(record, deathSpectateDuration);
				}
			}else{
				final Location lobbyLocation = arena.getLobbyLocation().toLocation();

				if(lobbyLocation != null)
					e.setRespawnLocation(lobbyLocation);

				// The kick waits one tick for the respawn to finish. A killer is passed only when
				// the death was a player kill.
				Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
					@Nullable Player killer = null;

					if(lastDeathEvent instanceof PlayerKillPlayerEvent)
						killer = ((PlayerKillPlayerEvent) lastDeathEvent).getKiller();

					arena.getPlayersHandler()
							.kickPlayer(p, KickReason.GAME_LOSE, killer);
				}, 1);
			}
		}else if(BukkitLookup.usesBungeeAutojoin()){
			// Without a hub position only a warning is logged, and the respawn location stays
			// unchanged.
			if(!HubSettings.hubLocation.isPresent()){
				Logger.warn("/bw sethubpos hasn't been set");
				return;
			}

			e.setRespawnLocation(HubSettings.hubLocation.getLocation());
		}
	}
}
