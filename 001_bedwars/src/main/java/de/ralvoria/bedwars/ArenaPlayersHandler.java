/*
 * Tracks which players are inside one arena and which team each belongs to, and drives their
 * joining, rejoining, leaving and team switching. Each player inside has a PlayerRecord in a
 * concurrent map, and teamPlayers mirrors the record's team as per-team lists; setTeam and
 * removeRecord keep the two in step. addPlayer and rejoinPlayer validate, fire an event that
 * carries the collected issues, create the record and bind the player, then teleport and finish
 * the work in finishJoin or finishRejoin once the teleport completes. kickPlayer stores a quit
 * memory during a running round or end lobby, so rejoinPlayer can later rebuild the record, then
 * removes the player and decides whether the team is eliminated or the lobby countdown stops.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.arena.AddPlayerCause;
import de.ralvoria.bedwars.api.arena.AddPlayerIssue;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.BedDestructionInfo;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.arena.PlayerDamageInfo;
import de.ralvoria.bedwars.api.arena.QuitPlayerMemory;
import de.ralvoria.bedwars.api.arena.RejoinPlayerCause;
import de.ralvoria.bedwars.api.arena.RejoinPlayerIssue;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaLobbyCountdownCancelEvent;
import de.ralvoria.bedwars.api.event.arena.ArenaLobbyCountdownStartEvent;
import de.ralvoria.bedwars.api.event.player.PlayerJoinArenaEvent;
import de.ralvoria.bedwars.api.event.player.PlayerQuitArenaEvent;
import de.ralvoria.bedwars.api.event.player.PlayerRejoinArenaEvent;
import de.ralvoria.bedwars.api.event.player.PlayerTeamChangeEvent;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardUpdateCause;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.VarParticle;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ArenaPlayersHandler {

	/**
	 * The arena whose players this handler manages; every status check, broadcast and scoreboard
	 * update goes through it.
	 */
	private final Arena2 arena;
	/**
	 * One record per player inside the arena; its key set is what getAll, size and containsPlayer
	 * report. Being a ConcurrentHashMap, its views can be iterated while entries are removed,
	 * which kickAll relies on because kickPlayer removes the player it is iterating over.
	 */
	private final Map<Player, PlayerRecord> records = new ConcurrentHashMap<>();
	/**
	 * Players per team, kept in step with PlayerRecord.team by setTeam and removeRecord. A list
	 * that becomes empty is removed from the map, so getTeamPlayers then falls back to its default
	 * empty list.
	 */
	private final Map<Team, List<Player>> teamPlayers = new EnumMap<>(Team.class);

	ArenaPlayersHandler(Arena2 arena) {
		this.arena = arena;
	}

	/**
	 * @return All players that are currently considered to be ingame
	 */
	public Collection<Player> getAll() {
		// A live view of the map's keys, not a copy: it shrinks and grows as players leave and
		// join.
		return records.keySet();
	}

	public Collection<PlayerRecord> getRecords() {
		return records.values();
	}

	public List<Player> getTeamPlayers(Team team) {
		// For a team without an entry, this returns an immutable empty list that callers must not
		// add to. A null team also yields that empty list, since an EnumMap holds no entry for
		// null.
		return teamPlayers.getOrDefault(team, Collections.emptyList());
	}

	public boolean containsPlayer(Player player) {
		return records.containsKey(player);
	}

	public boolean isEmpty() {
		return records.isEmpty();
	}

	public int size() {
		return records.size();
	}

	@Nullable
	public PlayerRecord getRecord(Player player) {
		return records.get(player);
	}

	@Nullable
	public Team getPlayerTeam(Player player) {
		final PlayerRecord record = records.get(player);
		// Null both when the player is not in this arena and when a lobby player has not picked a
		// team yet.
		return record != null ? record.getTeam() : null;
	}

	/**
	 * Preconditions that are not met throw IllegalStateException; ordinary refusals come back as
	 * an AddPlayerIssue, and null means the player was added. The teleport and most setup finish
	 * later in finishJoin.
	 */
	@Nullable
	public AddPlayerIssue addPlayer(Player player, Team team, AddPlayerCause cause) {
		if (!arena.exists())
			throw new IllegalStateException("Arena does not exist");
		if (!player.isOnline())
			throw new IllegalStateException("Player is not online");
		if (arena.getStatus() != ArenaStatus.LOBBY)
			throw new IllegalStateException("Arena is not in the lobby phase");

		// A LinkedHashSet keeps insertion order, so the issue returned below is the first one
		// detected, for example ALREADY_INSIDE before FULL.
		final Set<AddPlayerIssue> addPlayerIssues = new LinkedHashSet<>();

		// check if the player is valid to be added
		if (ServiceRegistry.arenaManager.isPlaying(player))
			addPlayerIssues.add(AddPlayerIssue.ALREADY_INSIDE);

		// A player moved here by the voting arena switch skips the beta and voting pool checks.
		if (cause != AddPlayerCause.VOTING_SWITCH_ARENA) {
			if (Config2.beta && !Permissions.BETA_USER.has(player))
				addPlayerIssues.add(AddPlayerIssue.NOT_BETA_USER);

			if (arena.getVoting().getVotingPool() != null)
				addPlayerIssues.add(AddPlayerIssue.VOTING_PARTICIPATING);
		}

		// Remote reservations count as taken slots. Example: 8 max players, 6 records and 2
		// reservations give 8 >= 8, so the arena is full; a player holding one of those
		// reservations is then only measured against the 6 records.
		boolean isFull = records.size() + RemoteAPI.get().getReservationsCount(arena.getApiArena()) >= arena.getMaxPlayers();

		// check if this is a remote reservation spot
		if (isFull && RemoteAPI.get().hasReservation(player.getUniqueId(), arena.getApiArena()))
			isFull = records.size() >= arena.getMaxPlayers();

		// players with the permission may take the slot of someone without it
		if (isFull && Permissions.JOIN_FULL_LOBBIES.has(player)) {
			// Any current player without the permission may be picked; the stream does not say
			// which. Kicking them frees a slot. If every player holds the permission, the arena
			// stays full.
			final Optional<Player> optional = getAll().stream()
					.filter(player1 -> !Permissions.JOIN_FULL_LOBBIES.has(player1))
					.findAny();

			if (optional.isPresent()) {
				kickPlayer(optional.get(), KickReason.LOBBY_NEED_SLOT);
				isFull = false;
			}
		}

		if (isFull)
			addPlayerIssues.add(AddPlayerIssue.FULL);

		// call event
		final PlayerJoinArenaEvent event = new PlayerJoinArenaEvent(player, arena.getApiArena(), cause, team, addPlayerIssues);

		// The issue set is handed to the event, so what hasIssues reports once the listeners have
		// run decides whether the join is refused.
		Bukkit.getPluginManager().callEvent(event);

		if (event.hasIssues())
			return addPlayerIssues.iterator().next();

		// the event may have changed the team
		team = event.getTeam();

		// Everything above has changed no state of this handler, so returning an issue up to here
		// leaves nothing to undo.
		final Location lobbyLocation = arena.getLobby().getLocation();

		// verify that the lobby is setup
		if (lobbyLocation == null || lobbyLocation.getWorld() == null) {
			player.sendMessage(ChatColor.RED + "Critical error, lobby isn't loaded. Please contact an admin.");
			return AddPlayerIssue.BROKEN_LOBBY;
		}

		// validate team
		if (team != null && arena.getPlayersHandler().getTeamPlayers(team).size() >= arena.getPlayersPerTeam())
			team = null;

		// leave as spectator
		SpectatorManager.kick(player, KickSpectatorReason.JOIN_ARENA);

		// the player may have left the server meanwhile
		if (!player.isOnline()) {
			// No record has been stored yet, so handler state is untouched; a quit event is still
			// fired for the join event that already went out.
			Bukkit.getPluginManager().callEvent(new PlayerQuitArenaEvent(player, arena.getApiArena(), KickReason.SERVER_DISCONNECT, team, null, false));
			return AddPlayerIssue.LEFT_SERVER;
		}

		// the stats of the round begin empty (a rejoin puts back those of its quit memory)
		PlayerStats2.load(player, PlayerStats2::resetGameStats);

		// The record must be in the map before setTeam, which does nothing for players without a
		// record.
		final PlayerRecord record = new PlayerRecord(player, this.arena);

		this.records.put(player, record);

		ServiceRegistry.arenaManager.bindPlayer(player, this.arena);

		// set team
		this.setTeam(player, team);

		// set actionbar display
		if (Config2.actionbar_enabled) {
			// The action bar is started with true here and with false in finishRejoin.
			record.actionBar = new ActionBarDisplay(player);
			record.actionBar.start(true);
		}

		// teleport player
		arena.teleport(player, lobbyLocation, () -> this.finishJoin(record, cause));

		// This runs at once, while finishJoin waits for the teleport; the join message below
		// already counts the new player in getPlayersCount.
		arena.onPlayersChanged();

		// send join message
		if (cause != AddPlayerCause.VOTING_SWITCH_ARENA)
			arena.broadcast(MessageBuilder.ofConfig(Message.JoinMessage)
					.forPlayer(player)
					.placeholder("player", BukkitLookup.getPlayerDisplayName(player))
					.placeholder("players", NumberFormatter.formatNumber(arena.getPlayersCount()))
					.placeholder("maxplayers", NumberFormatter.formatNumber(arena.getMaxPlayers()))
					.placeholder("arena", arena.getDisplayName()));

		return null;
	}

	/**
	 * Teleport callback of addPlayer. The player may have been kicked before the teleport
	 * completed, so it returns early when no record remains.
	 */
	private void finishJoin(PlayerRecord record, AddPlayerCause cause) {
		final Player player = record.player;

		// cancel if player isn't in the arena anymore
		if (!this.arena.getPlayersHandler().containsPlayer(player))
			return;

		// The player's state is stored before resetPlayer wipes it; removeRecord later restores it
		// through playerStateStore.restore, so swapping these two calls would store the wiped
		// state.
		ServiceRegistry.playerStateStore.store(player);

		BukkitLookup.updateTabList(player, this.arena, false, true);
		BukkitLookup.resetPlayer(player);

		// Slot 4 is the middle of the nine hotbar slots (0 to 8).
		player.getInventory().setHeldItemSlot(4);

		arena.updateVisibility(player, true);
		arena.addToScoreboard(player);
		arena.updateScoreboard(ScoreboardUpdateCause.PLAYER_ADD, player);
		arena.notifyChange(ArenaEvent.ArenaChangeType.PLAYER_ADD);

		arena.onJoined(player);

		// Join listeners run only once; runJoinListeners discards them afterwards.
		record.runJoinListeners();

		// The round may have started while the teleport was pending; the lobby-only steps below
		// are then skipped.
		if (arena.getStatus() != ArenaStatus.LOBBY)
			return;

		player.setGameMode(GameMode.ADVENTURE);

		// apply the gamemode again a few ticks later
		Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
			// This runs 5 ticks later, so membership and lobby status are checked again before the
			// game mode is applied.
			if (!arena.getPlayersHandler().containsPlayer(player))
				return;

			if (arena.getStatus() != ArenaStatus.LOBBY)
				return;

			player.setGameMode(GameMode.ADVENTURE);
		}, 5);

		// The countdown starts only once the minimum is reached and no countdown exists yet.
		// Example: min 2, the second player joins, so an event with the configured duration is
		// fired and listeners may cancel it or change its duration.
		if (arena.getPlayersCount() >= arena.getMinPlayers() && arena.getLobbyCountdown() == null) {
			final ArenaLobbyCountdownStartEvent event = new ArenaLobbyCountdownStartEvent(arena.getApiArena(), Duration.ofSeconds(arena.getLobbyCountdownDuration()));

			Bukkit.getPluginManager().callEvent(event);

			if (!event.isCancelled()) {
				// Any fraction of a second in the event's duration is dropped.
				final int seconds = (int) event.getDuration().getSeconds();

				arena.setLobbyCountdown(new CountdownTask(seconds));

				if (cause != AddPlayerCause.VOTING_SWITCH_ARENA) {
					arena.broadcast(MessageBuilder.ofConfig(Message.Countdown_Start)
							.setPlaceholder("number", seconds));
				}

				// The status text is set to an empty string once the countdown has started.
				arena.setStatusText("");
			}
		} else if (arena.getPlayersCount() < arena.getMinPlayers())
			arena.broadcast(MessageBuilder.ofConfig(Message.Lobby_Waiting)
					.placeholder("amount", "" + (arena.getMinPlayers() - arena.getPlayersCount())), 15);

		// The player tracker only gets players who are still in the lobby at this point.
		arena.getPlayerTracker().add(player);

		arena.getVoting().activate();

		// spawn some particles
		if (cause != AddPlayerCause.VOTING_SWITCH_ARENA && Config2.lobby_join_leave_particles) {
			// Rising and falling ring of particles, run asynchronously every 3 ticks after a 2
			// tick delay. On the way up y grows by sin(y / 1.7): from 0.1 to about 0.159, then
			// about 0.252. Once y reaches 1.7 it shrinks by a fifth per run, so it takes about a
			// dozen runs to drop to 0.1, where the task cancels itself.
			new BukkitRunnable() {
				VarParticle particle = null;
				double y = .1;
				boolean rising = true;

				@Override
				public void run() {
					// The dyed particle is created lazily on the first run, so on the async
					// thread.
					if (this.particle == null)
						this.particle = VarParticle.newDyedParticle(Color.WHITE);

					// animate up and down
					if (this.rising) {
						if (this.y < 1.7)
							this.y += Math.sin(this.y / 1.7);
						else
							this.rising = false;
					} else {
						if (this.y > 0.1)
							this.y -= this.y / 5;
						else
							cancel();
					}

					// The locations come from BukkitLookup around the player's current position
					// raised by y, so the ring follows the player as they move.
					for (Location loc : BukkitLookup.getCircleLocations(player.getLocation().add(0, y, 0), 0.6, 5))
						this.particle.play(loc);
				}
			}.runTaskTimerAsynchronously(MBedwars.instance, 2, 3);
		}

		// play sound
		if (cause == AddPlayerCause.SPECTATOR_FIND_NEXT_ROUND)
			SoundEffects.SPECTATOR_CHANGE_ARENA.play(player);
	}

	/**
	 * kickPlayer removes entries while this loop runs; the concurrent map's view tolerates that.
	 * Clearing the quit memories afterwards also drops the memories just created, so none of these
	 * players can rejoin.
	 */
	public void kickAll(KickReason reason) {
		for (Player player : this.getAll())
			this.kickPlayer(player, reason);

		this.arena.getQuitMemories().clear();
	}

	/**
	 * Same as the three-argument kick with no damaging player.
	 */
	public boolean kickPlayer(Player player, KickReason reason) {
		return this.kickPlayer(player, reason, null);
	}

	/**
	 * Kick a player from the current ArenaInstance
	 *
	 * @param player   The player to kick
	 * @param reason   The reason
	 * @param damaging The player that caused the kick, if any
	 */
	public boolean kickPlayer(Player player, KickReason reason, @Nullable Player damaging) {
		// Players outside this arena cause no side effects and return false; every other path
		// returns true.
		if (!arena.getPlayersHandler().containsPlayer(player))
			return false;

		final PlayerRecord record = this.records.get(player);
		// The team is read up front because it is still needed after removeRecord has taken the
		// player out of teamPlayers.
		final Team team = record.team;

		// spawn particles
		if (reason != KickReason.VOTING_SWITCH_ARENA && Config2.lobby_join_leave_particles)
			ServiceRegistry.asyncTaskRunner.execute(() -> {
				// Six smoke particles at random offsets within a 0.6 by 1.6 by 0.6 box from the
				// player's location, then three clouds at fixed heights.
				for (int i = 0; i < 6; i++)
					VarParticle.PARTICLE_SMOKE.play(player.getLocation().add(
							ThreadLocalRandom.current().nextDouble(.6),
							ThreadLocalRandom.current().nextDouble(1.6),
							ThreadLocalRandom.current().nextDouble(.6)));

				VarParticle.PARTICLE_CLOUD.play(player.getLocation().add(.4, 1.4, .4));
				VarParticle.PARTICLE_CLOUD.play(player.getLocation().add(.4, .6, .4));
				VarParticle.PARTICLE_CLOUD.play(player.getLocation().add(.4, .1, .4));
			});

		// leave as spectator
		SpectatorManager.kick(player, reason.getMatchingSpectatorKickReason());

		// create a memory so player can rejoin
		boolean rejoinPermitted = false;
		// A memory exists only during RUNNING or END_LOBBY; in any other status it stays null and
		// nothing is kept for a rejoin.
		QuitPlayerMemory memory;

		if (this.arena.getStatus() == ArenaStatus.RUNNING || this.arena.getStatus() == ArenaStatus.END_LOBBY) {
			rejoinPermitted = reason.isRejoinPermitted();
			// createMemory calls getPrivateInventory, which throws for a record without a team;
			// setTeam allows no null team outside the lobby, and getRoundStart throws only in
			// LOBBY, which this branch excludes.
			memory = record.createMemory(null, rejoinPermitted);

			// add stats
			PlayerStats2.load(player, stats -> memory.getGameStats().putAll(stats.getGameStats().getValues()));

			// Keyed by UUID, the same key rejoinPlayer uses for its lookup.
			this.arena.getQuitMemories().put(player.getUniqueId(), memory);
		} else
			memory = null;

		// Computed while the leaving player is still recorded; later checks compare this list with
		// the player's team to see whether that team remains.
		final List<Team> teamsLeft = arena.getAliveTeams(Config2.solo_rejoin_enabled, player);

		{
			if (this.arena.getStatus() == ArenaStatus.RUNNING) {
				// Kept for the achievement check below, which needs the time the team's bed was
				// destroyed.
				final Instant bedDestructionTime = this.arena.getTeamInfo().getBedDestructionTime(team);

				// The rejoin markers are cleared when rejoin is not permitted or at most one team
				// is left; a DEBUG kick always takes the other branch, which stores them.
				if (reason != KickReason.DEBUG && (!rejoinPermitted || teamsLeft.size() <= 1)) {
					LeaderboardEntry.acquireForPlayer(player, entry -> entry.remove("bedwars:rejoin_arena_name", AttributeChangeCause.GENERIC));
					LeaderboardEntry.acquireForPlayer(player, entry -> entry.remove("bedwars:rejoin_server_name", AttributeChangeCause.GENERIC));
				} else {
					// setup solo rejoin schedular
					if (Config2.solo_rejoin_enabled && reason.isRejoinPermitted() && !this.arena.isTeamAlive(team, false, player)) {
						// Solo rejoin: when no teammate is left, the team's bed is destroyed after
						// solo_rejoin_time seconds (times 20 ticks, so 60 seconds become 1200
						// ticks). The captured round start lets a task from an earlier round do
						// nothing after a restart, and rejoinPlayer cancels the task.
						final Instant roundStartTime = arena.getRoundStartTime();

						// memory is not null here, since the status is RUNNING and a memory was
						// created above.
						memory.setSoloRejoinTask(Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
							// don't destroy bed if game has restarted
							if (arena.getStatus() != ArenaStatus.RUNNING || !roundStartTime.equals(arena.getRoundStartTime()))
								return;

							// does team still have no players
							if (arena.getPlayersHandler().getTeamPlayers(team).isEmpty()) {
								// eliminate team
								arena.destroyBed(null,
										null,
										arena.getTeamInfo().getBedLocation(team).toLocation(arena.getGameWorld()),
										team,
										BedDestructionInfo.Cause.REJOIN_TIMEOUT);
							}
						}, 20L * Config2.solo_rejoin_time));
					}

					// The arena name, and the server name when one is known, are stored in the
					// player's leaderboard entry while they may still rejoin.
					LeaderboardEntry.acquireForPlayer(player, entry -> entry.set("bedwars:rejoin_arena_name", this.arena.getName(), AttributeChangeCause.GENERIC));

					if (ServiceRegistry.bungeeChannel.getServerName() != null)
						LeaderboardEntry.acquireForPlayer(player, entry -> entry.set(
								"bedwars:rejoin_server_name",
								ServiceRegistry.bungeeChannel.getServerName(),
								AttributeChangeCause.GENERIC));
				}

				// trigger player death (if enabled)
				if (Config2.rage_quit_auto_detect && reason.isRageQuit()) {
					// A rage quit counts as a death only when the last damage is not outdated, or
					// when configured and a recent death of the team counts for the bed destroyer.
					boolean foundDeath = false;
					final PlayerDamageInfo playerDamageInfo = (PlayerDamageInfo) ServiceRegistry.playerMetadata
							.get(player, PlayerAction.MetadataKey.LAST_DAMAGE);

					// take last damage, if valid
					if (playerDamageInfo != null && !playerDamageInfo.isOutdated())
						foundDeath = true;

					// otherwise check for a recent death that counts for the bed destroyer
					else if (Config2.reward_recent_deaths_to_bed_destroyer
							&& BedDestroyerRewards.hasRecentDeath(this.arena, team))
						foundDeath = true;

					if (foundDeath) {
						// The built death event is delivered only to this plugin's own listeners,
						// each in its own try block, so an exception in one does not stop the
						// others; other plugins never receive it.
						final PlayerDeathEvent deathEvent = ServerVersion.getNms().createPlayerDeathEvent(player);

						Arrays.stream(PlayerDeathEvent.getHandlerList().getRegisteredListeners())
								.filter(regL -> regL.getPlugin() == MBedwars.instance)
								.forEach(regL -> {
									try {
										regL.callEvent(deathEvent);
									} catch (Exception e) {
										e.printStackTrace();
									}
								});
					}
				}

				// Earned when the player leaves within 10 seconds of the team's bed being
				// destroyed. Example: bed destroyed 7 seconds ago, so that time plus 10 seconds is
				// still in the future.
				if (bedDestructionTime != null && bedDestructionTime.plus(10, ChronoUnit.SECONDS).isAfter(Instant.now()))
					PlayerAchievements.acquireForPlayer(player, achievements -> achievements.earn(DefaultPlayerAchievement.DIE_10_SECONDS_AFTER_BED_DESTRUCTION));

				// autojoin spectator cam if player lost
				if (reason == KickReason.GAME_LOSE && Config2.spectator_autojoin) {
					// A losing player, while teams remain, is removed without restoring the stored
					// inventory and is then made a spectator; in every other case the stored state
					// may be restored.
					if (!teamsLeft.isEmpty()) {
						this.removeRecord(record, reason, memory, false);

						SpectatorManager.spectate(player, this.arena, SpectateReason.LOSE);
					} else
						this.removeRecord(record, reason, memory);
				} else
					this.removeRecord(record, reason, memory);

				// True only when rejoin was permitted and the solo rejoin task above was
				// scheduled; memory is never null when rejoinPermitted is true.
				final boolean solo_rejoin = rejoinPermitted && memory.getSoloRejoinTask() != null;

				// whether the team's bed is already gone
				final boolean teamBedDestroyed = arena.getTeamInfo().isBedDestroyed(team);

				// find winner or eliminate teams (only if player had quit without rejoin possible)
				if (reason != KickReason.DEBUG && (
						arena.getPlayersHandler().isEmpty()
								||
								// team is actually eliminated (since they have no solo rejoin scheduled and no other players left)
								(!solo_rejoin && !teamsLeft.contains(team))
								||
								// only one team has a player left
								(solo_rejoin && arena.getAliveTeams(false).size() <= 1)
								||
								// bed was destroyed and no one of the team is left --> eliminate immediately
								(teamBedDestroyed && arena.getPlayersHandler().getTeamPlayers(team).isEmpty()))) {

					// bed was already destroyed
					if (teamBedDestroyed)
						arena.eliminateTeam(team, damaging, player, teamsLeft);
					else
						// this wouldn't be a normal elimination, so treat it as if their bed was destroyed
						arena.destroyBed(null,
								null,
								arena.getTeamInfo().getBedLocation(team).toLocation(arena.getGameWorld()),
								team,
								BedDestructionInfo.Cause.TEAM_LEFT);
				}
			}

			// cancel countdown if not enough players anymore
			else if (arena.getStatus() == ArenaStatus.LOBBY) {
				// In the lobby no memory is kept. The countdown stops only if one exists, the
				// players fell below the minimum and no listener cancels the event; the remaining
				// players' level and exp are then set to zero.
				this.removeRecord(record, reason, null);

				if (arena.getLobbyCountdown() != null && arena.getPlayersHandler().size() < arena.getMinPlayers()) {
					final ArenaLobbyCountdownCancelEvent cancelEvent = new ArenaLobbyCountdownCancelEvent(arena.getApiArena());

					Bukkit.getPluginManager().callEvent(cancelEvent);

					if (!cancelEvent.isCancelled()) {
						arena.setLobbyCountdown((CountdownTask) null);

						for (Player pl : this.getAll()) {
							pl.setLevel(0);
							pl.setExp(0.f);
						}

						arena.broadcast(MessageBuilder.ofConfig(Message.Countdown_Stop));
					}
				}
			}

			// check end lobby
			else if (arena.getStatus() == ArenaStatus.END_LOBBY) {
				// When the last player leaves the end lobby, its countdown is dropped and the
				// arena moves to RESETTING.
				this.removeRecord(record, reason, null);

				if (arena.getPlayersHandler().isEmpty()) {
					arena.setLobbyCountdown((CountdownTask) null);

					this.arena.setStatus(ArenaStatus.RESETTING);
				}
			}
		}

		return true;
	}

	/**
	 * Default removal, which may restore the player's stored state when the reason asks for it.
	 */
	private void removeRecord(PlayerRecord record, KickReason reason, @Nullable QuitPlayerMemory memory) {
		this.removeRecord(record, reason, memory, true);
	}

	/**
	 * Visual cleanup comes first, then play stats are updated while the record still has its
	 * timing data, then the player is dropped from every structure, and only after that are the
	 * quit event and leave message sent, so listeners already see the arena without the player.
	 */
	private void removeRecord(PlayerRecord record,
			KickReason reason,
			@Nullable QuitPlayerMemory memory,
			boolean restoreInventory) {

		final Player player = record.player;

		// hide from everyone
		this.arena.hidePlayer(player);
		this.arena.updateVisibility(player, false);
		player.setFireTicks(0);
		player.setFallDistance(0.f);
		// null gives the player back his own name in the tab list
		player.setPlayerListName(null);
		BukkitLookup.sendTitle(player, "", "");
		// refreshPlayer runs right after the player is hidden and their tab name and title are
		// cleared.
		this.arena.refreshPlayer(player);

		// update stats (if needed)
		record.updatePlayStats();

		// remove from Arena
		this.records.remove(player);

		// record.team is left unchanged; only teamPlayers is updated.
		final Team team = record.team;

		// The list is dropped once empty, matching setTeam. A null team finds no entry, so nothing
		// happens for a lobby player without a team.
		this.teamPlayers.computeIfPresent(team, (__team, teamPlayers) -> {
			teamPlayers.remove(player);

			return teamPlayers.isEmpty() ? null : teamPlayers;
		});

		this.arena.getPlayerTracker().remove(player);

		// remove arena cache
		ServiceRegistry.arenaManager.unbindPlayer(player, this.arena);

		// forget last damage
		ServiceRegistry.playerMetadata.remove(player, PlayerAction.MetadataKey.LAST_DAMAGE);

		// The voting is told about the leave only after the player has been removed from the
		// records.
		this.arena.getVoting().onPlayerLeave(player);

		this.arena.onPlayersChanged();

		// remove in scoreboard
		if (Config2.scoreboard_enabled) {
			// Scoreboard removal only runs when scoreboards are enabled, matching finishJoin's
			// addToScoreboard.
			this.arena.removeFromScoreboard(player);
			this.arena.updateScoreboard(ScoreboardUpdateCause.PLAYER_REMOVE, player);
		}

		if (record.team != null)
			this.arena.updateTeam(record.team);

		BukkitLookup.updateTabList(player, this.arena, false, false);

		// Both the reason and the flag must allow it; the GAME_LOSE spectator path in kickPlayer
		// passes false. A hub teleport only happens inside this branch.
		if (reason.isApplyingStoredInventory() && restoreInventory) {
			ServiceRegistry.playerStateStore.restore(player, false);

			if (reason.isTeleportingToHub())
				ServiceRegistry.teleportManager.teleportToHub(player);
		}

		// call event
		final boolean leaveMessageAtEnd = Config2.leavemessage_at_end || reason != KickReason.GAME_LOSE;
		final PlayerQuitArenaEvent event = new PlayerQuitArenaEvent(player, this.arena.getApiArena(),
				reason, team, memory, leaveMessageAtEnd);

		Bukkit.getPluginManager().callEvent(event);

		// The change notice is sent after the quit event has gone out.
		this.arena.notifyChange(ArenaEvent.ArenaChangeType.PLAYER_REMOVE);

		// send leave message
		if (event.hasLeaveMessage())
			this.arena.broadcast(MessageBuilder.ofConfig(Message.LeaveMessage)
					.forPlayer(player)
					.placeholder("player", BukkitLookup.getPlayerDisplayName(player))
					.placeholder("players", "" + this.arena.getPlayersCount())
					.placeholder("maxplayers", "" + this.arena.getMaxPlayers())
					.placeholder("arena", this.arena.getDisplayName()));
	}

	/**
	 * Add the given player to the arena that is managed by this {@link ArenaPlayersHandler}
	 *
	 * @param player The player to add
	 * @param cause  The cause
	 * @param memory An optional memory to put back the player back in the state they were before
	 * @return If successful then null, otherwise the issue
	 * @throws IllegalArgumentException If the player is null or offline
	 */
	@Nullable
	public RejoinPlayerIssue rejoinPlayer(Player player, RejoinPlayerCause cause, @Nullable QuitPlayerMemory memory) {
		// The memory, when given, must belong to this player's UUID.
		Validate.notNull(player, "player");
		Validate.isTrue(memory == null || player.getUniqueId().equals(memory.getUniqueId()), "UUIDs don't match");
		Validate.isTrue(player.isOnline(), "Player is not online");

		// check for valid rejoin
		final Set<RejoinPlayerIssue> issues = new LinkedHashSet<>(2);

		if (ServiceRegistry.arenaManager.isPlaying(player))
			issues.add(RejoinPlayerIssue.ALREADY_INSIDE);

		// A rejoin for the end lobby needs END_LOBBY status; every other cause needs RUNNING.
		if (cause == RejoinPlayerCause.END_LOBBY) {
			if (this.arena.getStatus() != ArenaStatus.END_LOBBY)
				issues.add(RejoinPlayerIssue.NOT_ACTIVE);
		} else if (this.arena.getStatus() != ArenaStatus.RUNNING)
			issues.add(RejoinPlayerIssue.NOT_ACTIVE);

		// Without a memory from the caller, the one kickPlayer stored under the player's UUID is
		// used.
		if (memory == null) {
			memory = this.arena.getQuitMemories().get(player.getUniqueId());

			if (memory == null)
				issues.add(RejoinPlayerIssue.NOT_VALID_PLAYER);
		}

		// Rejoins into the end lobby skip the permission and dead team checks.
		if (memory != null && cause != RejoinPlayerCause.END_LOBBY) {
			if (!memory.isRejoinPermitted())
				issues.add(RejoinPlayerIssue.NOT_PERMITTED);

			if (this.arena.getTeamInfo().isBedDestroyed(memory.getTeam()))
				issues.add(RejoinPlayerIssue.TEAM_DEAD);
		}

		// call event
		final PlayerRejoinArenaEvent rejoinEvent = new PlayerRejoinArenaEvent(player, this.arena.getApiArena(), cause, memory, issues);

		// The issue set is handed to the event before the check below, so listeners' changes to it
		// decide the outcome.
		Bukkit.getPluginManager().callEvent(rejoinEvent);

		// check if valid now
		if (!issues.isEmpty())
			return issues.iterator().next();

		// prevalid
		if (memory == null)
			return RejoinPlayerIssue.NOT_VALID_PLAYER;

		// leave as spectator
		if (cause == RejoinPlayerCause.END_LOBBY)
			SpectatorManager.kick(player, KickSpectatorReason.END_LOBBY);
		else
			SpectatorManager.kick(player, KickSpectatorReason.LEAVE);

		// put team into constant
		final Team team = memory.getTeam();

		// remove from memories immediatly
		this.arena.getQuitMemories().remove(player.getUniqueId());

		// add to Arena's
		final PlayerRecord record = new PlayerRecord(player, this.arena);

		// The record must exist before setTeam, which ignores unknown players; loadFromMemory then
		// overwrites its team, timing, shop data and private inventory.
		this.records.put(player, record);

		// set team
		this.setTeam(player, team);

		// load memory
		record.loadFromMemory(memory);

		// Binding comes after the record is filled from the memory.
		ServiceRegistry.arenaManager.bindPlayer(player, this.arena);

		// prevent from scheduled tasks
		if (memory.getSoloRejoinTask() != null)
			memory.getSoloRejoinTask().cancel();

		// load stats
		final Map stats = memory.getGameStats();

		// Game stats are reset and then filled with the values saved when the player quit.
		PlayerStats2.load(player, _stats -> {
			_stats.resetGameStats();
			_stats.getGameStats().getValues().putAll(stats);
		});

		// onPlayersChanged runs before the teleport; finishRejoin does the rest once it completes.
		this.arena.onPlayersChanged();
		player.closeInventory();

		// For an end lobby rejoin the target is the lobby or, if so configured, another player's
		// location; otherwise, or when nothing was found, it is the team spawn.
		Location teleportTo = null;

		// teleport to lobby or to still alive team player (or to spawn)
		if (cause == RejoinPlayerCause.END_LOBBY) {
			if (Config2.endlobby_tptolobby)
				teleportTo = this.arena.getLobby().getLocation();
			else if (!records.isEmpty())
				teleportTo = this.getAll().stream()
						.filter(other -> other != player)
						.findAny()
						.map(Player::getLocation)
						.orElse(null);
		}

		// The team spawn is used whenever no other target was set.
		if (teleportTo == null)
			teleportTo = this.arena.getTeamInfo().getTeamSpawn(team).toLocation(this.arena.getGameWorld());

		// teleport
		this.arena.teleport(player, teleportTo, () -> this.finishRejoin(record, team, cause));

		// send message
		if (cause != RejoinPlayerCause.END_LOBBY)
			this.arena.broadcast(MessageBuilder.ofConfig(Message.Rejoin_Success_Global)
					.forPlayer(player)
					.placeholder("player", BukkitLookup.getPlayerDisplayName(player))
					.placeholder("team", team.getDisplayName())
					.placeholder("teamcolor", "" + team.getBungeeChatColor()));

		// Null means the rejoin went through.
		return null;
	}

	/**
	 * Teleport callback of rejoinPlayer; it returns early if the player left during the teleport.
	 * The state is stored before resetPlayer, as in finishJoin.
	 */
	private void finishRejoin(PlayerRecord record, Team team, RejoinPlayerCause cause) {
		final Player player = record.getPlayer();

		// cancel if player isn't inside the arena anymore
		if (!this.getAll().contains(player))
			return;

		ServiceRegistry.playerStateStore.store(player);

		player.getInventory().setHeldItemSlot(4);

		BukkitLookup.updateTabList(player, this.arena, false, true);
		BukkitLookup.resetPlayer(player);

		arena.updateVisibility(player, true);

		this.arena.updateTeam(team);
		this.arena.updateTeamItems(team);
		this.arena.refreshPlayer(player);

		if (Config2.actionbar_enabled) {
			record.actionBar = new ActionBarDisplay(player);
			// Unlike finishJoin, the action bar is started with false.
			record.actionBar.start(false);
		}

		this.arena.notifyChange(ArenaEvent.ArenaChangeType.PLAYER_ADD);
		this.arena.addToScoreboard(player);
		this.arena.updateScoreboard(ScoreboardUpdateCause.PLAYER_ADD, player);

		record.runJoinListeners();

		// Outside the end lobby the player is killed once everything else is set up.
		if (cause != RejoinPlayerCause.END_LOBBY)
			player.setHealth(0);
	}

	/**
	 * Set the given player to the given {@link Team}
	 * The team has to be not full, and the player must be online set to the {@link ArenaPlayersHandler}
	 *
	 * @param player The player
	 * @param team   The target team
	 */
	public void setTeam(Player player, @Nullable Team team) {
		// A null team is only allowed in the lobby; elsewhere this throws.
		if (team == null && arena.getStatus() != ArenaStatus.LOBBY)
			throw new IllegalStateException("Team can't be null outside of lobby phase");

		final PlayerRecord record = this.records.get(player);

		// Players without a record are ignored without notice.
		if (record == null)
			return;

		// A full team also makes this return silently, so selectTeam checks fullness itself to
		// tell the player. Clearing goes to the empty list of getTeamPlayers, so it is not blocked
		// unless playersPerTeam is zero or less.
		final Team prevTeam = record.getTeam();

		// check if same team
		if (prevTeam == team)
			return;

		// check if full
		if (this.getTeamPlayers(team).size() >= this.arena.getPlayersPerTeam())
			return;

		// change team
		record.team = team;

		// The player leaves the old list, which is dropped once empty, and the old team's items
		// and display are refreshed.
		if (prevTeam != null) {
			this.teamPlayers.computeIfPresent(prevTeam, (_team, players) -> {
				players.remove(player);

				return players.isEmpty() ? null : players;
			});

			this.arena.updateTeamItems(prevTeam);
			this.arena.updateTeam(prevTeam);
		}

		if (team != null) {
			// CopyOnWriteArrayList lets lists returned by getTeamPlayers be iterated while players
			// switch teams, because each iterator works on a snapshot.
			this.teamPlayers.computeIfAbsent(team, _team -> new CopyOnWriteArrayList<>()).add(player);

			this.arena.updateTeamItems(team);
			this.arena.updateTeam(team);
		}

		// update scoreboard
		this.arena.updateScoreboard(ScoreboardUpdateCause.PLAYER_TEAM_CHANGE, player);

		// call event
		Bukkit.getPluginManager().callEvent(new PlayerTeamChangeEvent(player, this.arena.getApiArena(), prevTeam, team));
	}

	/**
	 * Makes the given player select the given team, if he is playing in this arena
	 *
	 * @param player The player
	 * @param team   The team
	 * @return If the player was able to select the team
	 */
	public boolean selectTeam(Player player, Team team) {
		// Only in the lobby and only for a team enabled in this arena.
		if (arena.getStatus() != ArenaStatus.LOBBY || !this.arena.getTeamInfo().getEnabledTeams().contains(team))
			return false;

		// should never actually happen
		final PlayerRecord record = this.getRecord(player);

		if (record == null)
			return false;

		// check if already has team
		final Team prevTeam = record.team;

		// Picking the current team again plays a sound, sends a message and changes nothing.
		if (prevTeam != null && prevTeam == team) {
			SoundEffects.LOBBY_SELECTTEAM_ALREADYSELECTED.play(player);

			MessageBuilder.ofConfig(Message.ChangeTeam_AlreadyInside)
					.placeholder("color", team.getDisplayName(player))
					.placeholder("colorcode", "" + team.getBungeeChatColor())
					.send(player);
			return false;
		}

		// check if team is full
		if (this.getTeamPlayers(team).size() >= this.arena.getPlayersPerTeam()) {
			// Checked here so the player hears and reads why the switch failed; setTeam alone
			// would return silently.
			SoundEffects.LOBBY_SELECTTEAM_FULL.play(player);
			MessageBuilder.ofConfig(Message.ChangeTeam_Full)
					.placeholder("color", team.getDisplayName(player))
					.placeholder("colorcode", "" + team.getBungeeChatColor())
					.send(player);
			return false;
		}

		// join the team
		this.setTeam(player, team);

		// The confirmation is sent after setTeam has run.
		MessageBuilder.ofConfig(Message.ChangeTeam_Changed)
				.placeholder("color", team.getDisplayName(player))
				.placeholder("colorcode", "" + team.getBungeeChatColor())
				.send(player);
		SoundEffects.LOBBY_SELECTTEAM_SELECT.play(player);

		return true;
	}

	/**
	 * Make the given player undo his team selection, if he is playing in this arena
	 *
	 * @param player The player
	 * @return If the player was able to leave the team
	 */
	public boolean clearTeam(Player player) {
		// Team selection can only be undone in the lobby.
		if (arena.getStatus() != ArenaStatus.LOBBY)
			return false;

		// should never actually happen
		final PlayerRecord record = this.getRecord(player);

		if (record == null)
			return false;

		// check if not in a team
		if (record.team == null) {
			SoundEffects.LOBBY_SELECTTEAM_ALREADYSELECTED.play(player);
			return false;
		}

		// undo team selection
		this.arena.getPlayersHandler().setTeam(player, (Team) null);
		// A null team is allowed here, because the lobby status was checked above.
		MessageBuilder.ofConfig(Message.ChangeTeam_None).send(player);
		SoundEffects.LOBBY_SELECTTEAM_UNDO.play(player);

		return true;
	}

	/**
	 * Per-player state for the current arena: team, timing, shop progress, private chest and trap
	 * flags. The constructor is private, so only this handler creates records. Lombok generates a
	 * getter for each field and a toString.
	 */
	@Getter
	@ToString
	@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
	public static class PlayerRecord {

		// basic
		private final Player player;
		/**
		 * Used for the status and round times that play time is measured against.
		 */
		private final Arena2 arena;
		/**
		 * Mirrored in the handler's teamPlayers map.
		 */
		private Team team;
		/**
		 * Set by loadFromMemory; when present it replaces the round start as the start of play
		 * time.
		 */
		private Instant lastRejoinTime;

		// play stats
		private Duration playTime = Duration.ZERO;

		/**
		 * Created on first use by getPrivateInventory, or taken from a quit memory.
		 */
		@Nullable
		private Inventory privateInventory;

		/**
		 * Listeners run once; runJoinListeners then sets this to null, which hasJoinListeners
		 * reports.
		 */
		@Nullable
		private Collection<Runnable> joinListeners = new ArrayList<>(0);

		/**
		 * The part of the play time already written to the stats by updatePlayStats.
		 */
		private Duration countedPlayTime = Duration.ZERO;

		/**
		 * Stays null until set, or until a memory with entries is loaded.
		 */
		@Nullable
		@Setter
		private Map<BuyGroupImpl, Integer> buyGroupLevels;

		@Setter
		private Set<ShopItem2> oneTimePurchaseBoughtItems = new HashSet<>();

		@Nullable
		@Setter
		private ActionBarDisplay actionBar;

		@Setter
		private boolean trapBypass;

		@Setter
		private boolean trapBypassKeepOnDeath;

		@Setter
		private int shopResourcesSpentAmount;

		public boolean hasJoinListeners() {
			return this.joinListeners != null;
		}

		/**
		 * After one run the list becomes null, so later calls do nothing and hasJoinListeners
		 * returns false.
		 */
		private void runJoinListeners() {
			if (this.joinListeners == null)
				return;

			this.joinListeners.forEach(Runnable::run);
			this.joinListeners = null;
		}

		/**
		 * Throws without a team; otherwise creates a chest inventory once, titled with the team's
		 * name and color, and returns that same inventory on later calls.
		 */
		public Inventory getPrivateInventory() {
			if (this.team == null)
				throw new IllegalStateException("Not in a team");

			if (this.privateInventory == null)
				this.privateInventory = Bukkit.createInventory(null, InventoryType.CHEST,
						MessageBuilder.ofConfig(Message.PlayerPrivateInventory_Title)
								.setPlaceholder("team", this.team != null ? this.team.getDisplayName() : "Unknown")
								.setPlaceholder("teamcolor", this.team != null ? this.team.getBungeeChatColor() : "")
								.done());

			return this.privateInventory;
		}

		/**
		 * Measured up to now, or up to the round stop time during END_LOBBY.
		 */
		public Duration getPlayTime() {
			return computePlayTime(Instant.now());
		}

		/**
		 * Carried play time plus the time since the round start or last rejoin; during END_LOBBY
		 * the end point is the round stop, so the time stops growing. Example: 5 minutes carried,
		 * rejoined 3 minutes ago, gives 8 minutes. getRoundStart throws in LOBBY.
		 */
		private Duration computePlayTime(Instant currentTime) {
			if (this.arena.getStatus() == ArenaStatus.END_LOBBY) {
				currentTime = this.arena.getRoundStopTime();
			}

			return this.playTime.plus(Duration.between(getRoundStart(), currentTime));
		}

		/**
		 * Adds only the part not yet counted to the PLAY_TIME stat, in milliseconds. Example: 8
		 * minutes of play with 5 counted adds 180000 ms and sets the counted time to 8 minutes.
		 * Nothing happens in the lobby or when the difference is zero or negative.
		 */
		public void updatePlayStats() {
			if (this.arena.getStatus() == ArenaStatus.LOBBY)
				return;

			final Duration playTime = this.getPlayTime();
			final Duration oldPlaytime = playTime.minus(this.countedPlayTime);

			// no need to update?
			if (oldPlaytime.isZero() || oldPlaytime.isNegative())
				return;

			this.countedPlayTime = playTime;

			PlayerStats2.load(this.player, stats -> DefaultPlayerStatSet.PLAY_TIME.addValue(stats, oldPlaytime.toMillis()));
		}

		/**
		 * The last rejoin time takes precedence over the arena's round start; with neither set,
		 * outside the lobby, this throws.
		 */
		private Instant getRoundStart() {
			if (this.arena.getStatus() == ArenaStatus.LOBBY)
				throw new IllegalStateException("Arena round hasn't started yet");

			if (this.lastRejoinTime != null)
				return this.lastRejoinTime;
			else if (this.arena.getRoundStartTime() != null)
				return this.arena.getRoundStartTime();
			else
				throw new IllegalStateException();
		}

		/**
		 * Quit time and play time are computed from the same instant, so the two values agree.
		 */
		public QuitPlayerMemory createMemory(@Nullable BukkitTask soloRejoinTask, boolean rejoinPermitted) {
			final Instant now = Instant.now();
			final QuitPlayerMemory memory = new QuitPlayerMemory(this.player,
					this.team,
					rejoinPermitted,
					getRoundStart(),
					now,
					computePlayTime(now),
					this.trapBypass,
					this.getPrivateInventory(),
					soloRejoinTask,
					this.shopResourcesSpentAmount);

			// Buy group levels and one-time purchases are copied into the memory's own
			// collections.
			if (this.buyGroupLevels != null)
				memory.getBuyGroupLevels().putAll(this.buyGroupLevels);

			if (this.oneTimePurchaseBoughtItems != null)
				memory.getOneTimePurchaseBoughtItems().addAll(this.oneTimePurchaseBoughtItems);

			return memory;
		}

		/**
		 * Play time and counted play time are both set to the memory's value, so updatePlayStats
		 * does not count that time again, and lastRejoinTime makes new time start from now.
		 */
		public void loadFromMemory(QuitPlayerMemory memory) {
			this.team = memory.getTeam();
			this.lastRejoinTime = Instant.now();
			this.playTime = this.countedPlayTime = memory.getPlayTime();
			this.trapBypass = memory.getBypassTraps();
			this.shopResourcesSpentAmount = memory.getShopResourcesSpentAmount();

			// An IdentityHashMap compares buy groups by reference; entries with a null key or
			// value are skipped, and the record's map is only replaced when something remains.
			final Map<BuyGroupImpl, Integer> buyGroupLevels = new IdentityHashMap<>();

			for (Map.Entry<?, ?> entry : memory.getBuyGroupLevels().entrySet()) {
				if (entry.getKey() == null || entry.getValue() == null)
					continue;

				buyGroupLevels.put((BuyGroupImpl) entry.getKey(), (Integer) entry.getValue());
			}

			if (!buyGroupLevels.isEmpty())
				this.buyGroupLevels = buyGroupLevels;

			// Null items are skipped; unlike buy groups, this set always replaces the record's
			// set, even when empty.
			final Set<ShopItem2> oneTimePurchaseBoughtItems = new HashSet<>();

			for (ShopItem shopItem : memory.getOneTimePurchaseBoughtItems()) {
				if (shopItem == null)
					continue;

				oneTimePurchaseBoughtItems.add((ShopItem2) shopItem);
			}

			this.oneTimePurchaseBoughtItems = oneTimePurchaseBoughtItems;
			// The private inventory from the memory is used again, keeping its contents from
			// before the quit.
			this.privateInventory = memory.getPlayerPrivateInventory();
		}

	}

}
