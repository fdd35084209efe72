/*
 * Turns players into arena spectators and back, keeping a static map from each spectating player
 * to their PlayerSession. spectate checks the request, fires a cancellable join event, kicks a
 * non-death spectator from any arena they are in, then registers the session and teleports the
 * player; applySpectatorState gives items, effects and game mode once the player is in place. kick
 * undoes that state and removeSpectator drops the session and fires the quit event, sometimes
 * after a hub teleport or a tick later. The getSpectateLocation overloads choose where a spectator
 * appears, falling back step by step from a spectate spawn to a team spawn to a world or region
 * default.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.SpectatorJoinArenaEvent;
import de.ralvoria.bedwars.api.event.player.SpectatorQuitArenaEvent;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardType;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.api.game.spectator.SpectateReason;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class SpectatorManager {
	
	/**
	 * A concurrent map, since it is also scanned from off the main thread by
	 * getSpectatorByEntityId.
	 */
	private static final Map<Player, PlayerSession> spectatorsByPlayer = new ConcurrentHashMap<>();

	public static boolean isSpectating(Player player) {
		return spectatorsByPlayer.containsKey(player);
	}

	@Nullable
	public static PlayerSession getSpectator(Player player) {
		return spectatorsByPlayer.get(player);
	}
	
	public static Collection<PlayerSession> getAll() {
		return spectatorsByPlayer.values();
	}
	
	public static Collection<Player> getSpectatingPlayers() {
		return spectatorsByPlayer.keySet();
	}
	
	@Nullable
	public static PlayerSession spectate(final Player player, final Arena2 arena, final SpectateReason reason) {
		return spectate(player, arena, reason, null);
	}

	@Nullable
	public static PlayerSession spectate(final Player player, final Arena2 arena, final SpectateReason reason, @Nullable final Instant joinTime) {
		if (!player.isOnline())
			throw new IllegalStateException("Player is not online");

		// Death spectators may stay where they died; everyone else is placed by their team, which
		// is usually null for outsiders.
		final Location loc = reason != SpectateReason.DEATH ? SpectatorManager.getSpectateLocation(arena, arena.getPlayerManager().getPlayerTeam(player)) : SpectatorManager.getSpectateLocation(arena, player);

		// already spectating
		if (spectatorsByPlayer.containsKey(player))
			return null;

		// An arena without a loaded world cannot host spectators, so the arena handles the refusal
		// itself.
		if (arena.getWorld() == null) {
			arena.onNoSpectateLocation(player);
			return null;
		}
		// A death spectator may have a null location here; the DEATH branch further down does not
		// need one when the player is already inside the arena.
		if (loc == null && reason != SpectateReason.DEATH) {
			MessageBuilder.ofConfig(Message.SpectatorAdd_Failed_MissingLocation)
				.send(player);
			return null;
		}
		// Death spectating only applies to players still in the arena's player list.
		if (reason == SpectateReason.DEATH && !arena.getPlayerManager().containsPlayer(player))
			throw new IllegalArgumentException("Can't use death reason when player isn't ingame");

		final PlayerSession session = new PlayerSession(player, arena, reason, joinTime);
		final SpectatorJoinArenaEvent event = new SpectatorJoinArenaEvent(session);
		Bukkit.getPluginManager().callEvent(event);

		// A cancelled join event stops everything before any state is changed.
		if (event.isCancelled())
			return null;

		// Non-death spectators leave whatever arena they are playing first, possibly this one;
		// death spectators stay in their game.
		if (reason != SpectateReason.DEATH) {
			// kick from the arena
			final Arena2 arena2 = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

			if (arena2 != null)
				arena2.getPlayerManager().kickPlayer(player, KickReason.SPECTATE);
		}

		// still online?
		if (!player.isOnline()) {
			// The player may have gone offline during the kick, so a quit event is fired for the
			// session that never started and null is returned.
			Bukkit.getPluginManager().callEvent(new SpectatorQuitArenaEvent(session, KickSpectatorReason.SERVER_DISCONNECT));
			return null;
		}

		// The session is registered before the teleport so that a kick during the teleport finds
		// it and marks it ended.
		spectatorsByPlayer.put(player, session);
		arena.getSpectators().add(player);

		// A death spectator already inside the arena gets the state at once; others get it only
		// when the teleport completes.
		if (reason == SpectateReason.DEATH && arena.isInside(player.getLocation()))
			applySpectatorState(session);
		else
			arena.teleportPlayer(player, loc, () -> applySpectatorState(session));

		if (reason.isDisplayingJoinMessage()) {
			MessageBuilder.ofConfig(Message.Spectator_Join)
				.setPlaceholder("arena", arena.getDisplayName())
				.send(player);

			MessageBuilder.ofConfig(Message.Spectator_HowToQuit)
				.send(player);
		}

		return session;
	}
	
	public static void applySpectatorState(final PlayerSession session) {
		if (session.isEnded())
			return;
		
		final Player player = session.getPlayer();
		final Arena2 arena = session.getNativeArena();
		final SpectateReason reason = session.getReason();

		// The player's state is stored before spectator items replace the inventory, so kick can
		// restore it.
		if (reason.isBackingUpInventory())
			ServiceRegistry.playerStateStore.store(player);
		
		SpectateData.giveItems(session);
		// Marked applied before the effects so the session reflects the change even if a later
		// step fails.
		session.markApplied();

		player.setGameMode(GameMode.SPECTATOR);
		// Both effects last as long as BukkitLookup.noLimitValue.
		player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, BukkitLookup.noLimitValue, 0));
		player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_DIGGING, BukkitLookup.noLimitValue, 1000));

		if (Config2.spectator_nightvision)
			player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, BukkitLookup.noLimitValue, 0));

		// Two ticks later, unless the session has ended or is gone, NMS calls set a game mode
		// value that depends on the player's client version and make the player's own client see
		// SURVIVAL, then flight is enabled at speed 0.1.
		Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
			if (!session.isPresent() || session.isEnded())
				return;

			if (ServerVersion.getPlayerVersion(player).getVersion() <= 16)
				ServerVersion.getNms().setGameModeValue(player, -1);
			else
				ServerVersion.getNms().setGameModeValue(player, 2);

			ServerVersion.getNms().setGameModeForPlayers(player, Collections.singletonList(player), GameMode.SURVIVAL);

			player.setAllowFlight(true);
			player.setFlying(true);
			player.setFlySpeed(0.1f);
		}, 2L);

		// Only spectators from outside the game get the arena's spectator visibility, tab list and
		// spectator scoreboard; death spectators keep the game's ones.
		if (reason != SpectateReason.DEATH) {
			// general spec visibility
			arena.prepareSpectator(player);
			arena.setSpectatorMode(player, true);
			BukkitLookup.updateTabList(player, arena, true, true);

			// apply scoreboard
			GameAPI.get().getScoreboardHandler().display(player, arena.getScoreboardData(), ScoreboardType.SPECTATOR);
		}
	}
	
	public static boolean kick(final Player player, final KickSpectatorReason reason) {
		final PlayerSession session = spectatorsByPlayer.get(player);
	
		// not spectating
		if (session == null || session.isEnded())
			return false;

		// The session is marked as being kicked before any state is undone.
		session.markKicking(true);

		// Cleared when removal is handed to a scheduled task or a teleport callback, so the
		// finally block does not remove the session early.
		boolean removeAfterwards = true;

		// The finally block removes the spectator even if restoring the player throws partway.
		try {
			final Arena2 arena = session.getNativeArena();

			player.removePotionEffect(PotionEffectType.INVISIBILITY);
			player.removePotionEffect(PotionEffectType.SLOW_DIGGING);
			player.setAllowFlight(false);
			player.closeInventory();

			// when it's not a death spectator, fully restore the player
			if (session.getReason() != SpectateReason.DEATH) {
				// Every remaining effect is removed, including night vision and any the player had
				// before.
				player.getActivePotionEffects().forEach(i -> player.removePotionEffect(i.getType()));
				player.setAllowFlight(false);
				arena.setSpectatorMode(player, false);
				arena.restorePlayer(player);

				arena.hidePlayer(player);
				arena.removeFromScoreboard(player);
				BukkitLookup.updateTabList(player, arena, true, false);
				ServerVersion.getNms().setGameModeForPlayers(player, Collections.singletonList(player), player.getGameMode());
				ServerVersion.getNms().setGameMode(player, player.getGameMode());

				// apply the external inventory
				if (reason.isApplyingStoredInventory())
					ServiceRegistry.playerStateStore.restore(player, false);

				if (reason.isDisplayingLeaveMessage())
					MessageBuilder.ofConfig(Message.Spectator_Leave)
						.setPlaceholder("arena", arena.getDisplayName())
						.send(player);

				// is disconnecting, so remove manually
				if (reason == KickSpectatorReason.SERVER_DISCONNECT) {
					removeAfterwards = false;

					// During a disconnect, removal and the quit event run one tick later on the
					// main thread.
					Bukkit.getScheduler().runTask(MBedwars.instance, () -> removeSpectator(session, reason));
				} else if (reason.isTeleportingToHub()) {
					// Removal waits for the hub teleport to finish, so the player stays registered
					// as a spectator until then.
					ServiceRegistry.teleportManager.teleportToHub(player, true, () -> removeSpectator(session, reason));

					removeAfterwards = false;
				}
			}
		} finally {
			if (removeAfterwards)
				removeSpectator(session, reason);
		}
		
		return true;
	}

	private static void removeSpectator(final PlayerSession session, final KickSpectatorReason reason) {
		final Player player = session.getPlayer();
		final Arena2 arena = session.getNativeArena();

		// Dropped from both the arena's spectator list and the global map before the quit event
		// fires, so listeners see the player as no longer spectating.
		arena.getSpectators().remove(player);
		spectatorsByPlayer.remove(player);

		Bukkit.getPluginManager().callEvent(new SpectatorQuitArenaEvent(session, reason));
	}
	
	//
	// Utils
	//
	@Nullable
	public static Location getSpectateLocation(final Arena2 arena, final Player player) {
		if (Config2.death_spectate_at_death_location) {
			final Location loc = player.getLocation();

			// A death spot at or below y 0, for example after falling into the void, or outside
			// the arena falls back to the team-based location.
			if (loc.getY() <= 0 || !arena.isInside(loc))
				return getSpectateLocation(arena, arena.getPlayerManager().getPlayerTeam(player));

			return loc;
		}

		return getSpectateLocation(arena, arena.getPlayerManager().getPlayerTeam(player));
	}
	
	@Nullable
	public static Location getSpectateLocation(final Arena2 arena, @Nullable final Team team) {
		Location loc = null;
		
		// Arenas whose regeneration type is not normal have no spectate location at all.
		if (!arena.getRegenerationType().isNormal())
			return null;
		
		// The configured spectate spawn is used only if it resolves to a location inside the
		// arena.
		if (arena.getSpectateSpawn() != null) {
			loc = arena.getSpectateSpawn().toLocation(arena.getWorld());
			
			if (loc == null || !arena.isInside(loc))
				loc = null;
		}
		
		if (loc == null) {
			XYZYP point = null;
			
			// get the spawn by team
			if (team != null)
				point = arena.getSpawns().getTeamSpawn(team);
			
			if (point == null) {
				// Without a team spawn, the spawn of the first enabled team is used.
				final Team t = arena.getSpawns().getEnabledTeams().iterator().next();
				
				point = arena.getSpawns().getTeamSpawn(t);
			}
			
			if (point != null)
				loc = point.toLocation(arena.getWorld());
		}

		if (loc == null) {
			// default if either no spawns set or arena uses world
			if (arena.getRegenerationType() == RegenerationType.WORLD) {
				loc = arena.getWorld().getSpawnLocation();
			} else if (arena.getRegenerationType() == RegenerationType.REGION) {
				// The region default is the centre of the arena's corners truncated to whole
				// blocks, e.g. x from 10 to 31 gives (31-10)/2 + 10 = 20.5, so 20.
				final int x = (int) ((arena.getMaxCorner().getX()-arena.getMinCorner().getX()) / 2d + arena.getMinCorner().getX());
				final int y = (int) ((arena.getMaxCorner().getY()-arena.getMinCorner().getY()) / 2d + arena.getMinCorner().getY());
				final int z = (int) ((arena.getMaxCorner().getZ()-arena.getMinCorner().getZ()) / 2d + arena.getMinCorner().getZ());
				
				loc = new Location(arena.getWorld(), x, y, z);
			}
		}

		// Whatever was chosen, possibly null, goes through BukkitLookup.getSafeLocation.
		return BukkitLookup.getSafeLocation(loc);
	}

	@Nullable
	public static PlayerSession getSpectatorByEntityId(final World world, final int id) {
		// On the main thread the entity is looked up in the world via NMS; elsewhere only the
		// registered spectators are scanned by world and entity id.
		if (Bukkit.isPrimaryThread()) {
			final Entity entity = ServerVersion.getNms().getEntityById(world, id);

			if (entity != null && entity.getType() == EntityType.PLAYER)
				return getSpectator((Player) entity);

			return null;
		}

		// Off the main thread the result is null for any player that is not a registered
		// spectator.
		for (Map.Entry<Player, PlayerSession> entry : spectatorsByPlayer.entrySet()) {
			final Player p = entry.getKey();

			if (!p.getWorld().equals(world))
				continue;

			if (p.getEntityId() == id)
				return entry.getValue();
		}

		return null;
	}

}
