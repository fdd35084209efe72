/*
 * Moves players into and out of arena spectator mode and tracks them in a shared static map keyed
 * by player. join checks the world, spawn location and reason, fires a cancellable join event,
 * kicks the player from any other arena, registers, teleports and resets them, then applies items,
 * effects and flight in a task ten ticks later. leave removes the map entry first and fires the
 * quit event in every case where an entry existed; it undoes the full spectator state only when
 * the join reason was not a death. getSpectateLocation chooses the spawn point, and
 * getSpectatorByEntityId finds a spectator from the main thread or from another thread.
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
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.util.Arrays;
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
	 * A concurrent map, which getSpectatorByEntityId iterates off the main thread; having an entry
	 * means the player is currently spectating.
	 */
	public static Map<Player, SpectatorImpl> spectators = new ConcurrentHashMap<>();

	@Nullable
	public static SpectatorImpl join(final Player player, final Arena arena, final SpectateReason reason) {
		if (!player.isOnline())
			throw new IllegalStateException("Player is not online");

		// Computed up front; null means no usable spawn point, which fails the join only after the
		// world check below.
		final Location loc = getSpectateLocation(arena);
		
		// already in arena
		if (spectators.containsKey(player))
			return null;
		
		if (arena.getWorld() == null) {  // world doesn't exist
			arena.notifyMissingWorld(player);

			return null;

		} else if (loc == null) {
			MessageBuilder.ofConfig(MessageKey.SpectatorAdd_Failed_MissingLocation).send(player);
			return null;
		}

		// on death reason
		if (reason == SpectateReason.DEATH && !arena.getPlayers().contains(player)) {
			// A death spectate requires the player to still be in the arena's player list, because
			// the death path may use their team's spawn; misuse is logged with a stack trace and
			// refused.
			new ArenaException("Can't use death reason when player isn't ingame").printStackTrace();
			return null;
		}

		final SpectatorImpl spectator = new SpectatorImpl(player, arena, reason);
		final SpectatorJoinArenaEvent event = new SpectatorJoinArenaEvent(spectator);

		// call event
		Bukkit.getPluginManager().callEvent(event);

		// A cancelled event ends the join before any player state is touched or any other arena is
		// left.
		if (event.isCancelled())
			return null;

		// other reason
		if (reason != SpectateReason.DEATH) {
			final Arena oldArena = BedwarsGlobals.getArenaOfPlayer(player);

			if (oldArena != null)
				oldArena.kickPlayer(player, KickReason.SPECTATE);
		}

		// player left in the meantime
		if (!player.isOnline()) {
			// A quit event is still fired to pair with the join event already sent, and the player
			// is never added to the map.
			Bukkit.getPluginManager().callEvent(new SpectatorQuitArenaEvent(spectator, KickSpectatorReason.LEAVE));
			return null;
		}

		// The player is registered before being teleported and reset, so the delayed task below
		// finds them unless leave has already removed the entry.
		spectators.put(player, spectator);

		// not inside the arena yet
		if (!arena.isInside(player.getLocation())) {
			// Only players outside the arena are moved. Non-death spectators go to a safe spot
			// near the spectate location; dead players are moved only if they are at y 0 or below,
			// and then go to their team's spawn.
			if (reason != SpectateReason.DEATH)
				arena.teleport(player, ParseUtil.findSafeLocation(loc));

			else if (player.getLocation().getY() <= 0) // teleport
				arena.teleport(player, ParseUtil.findSafeLocation(
						arena.getTeamSettings()
							.getSpawn(arena.getPlayerTeam(player))
							.toLocation(arena.getWorld())));
		}

		// backup player
		if (reason.isBackingUpInventory())
			BedwarsGlobals.playerStateStore.backupInventory(player);

		// The inventory backup happens before this reset, so leave can restore it when its reason
		// applies the stored inventory.
		ParseUtil.resetPlayer(player);

		player.setGameMode(GameMode.SPECTATOR);

		// Runs 10 ticks later, half a second at 20 ticks per second; the guard skips everything if
		// the player logged out or left spectating in the meantime.
		Bukkit.getScheduler().scheduleSyncDelayedTask(MBedwars.instance, () -> {
			// check if player is still online and ingame
			if (!player.isOnline() || !spectators.containsKey(player))
				return;

			spectator.giveSpectatorItems();

			player.setGameMode(GameMode.SPECTATOR);

			// apply potion stuff
			player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 0));
			// Both effects last Integer.MAX_VALUE ticks and are removed explicitly in leave; night
			// vision is only cleared by the sweep over all effects in leave's non-death branch.
			player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_DIGGING, Integer.MAX_VALUE, 1000));
	
			if (ConfigValue.spectator_nightvision)
				player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, Integer.MAX_VALUE, 0));

			// hide player
			VersionAdapter.getServerInfo().hidePlayer(player, -1);
			VersionAdapter.getServerInfo().sendGameMode(player, Collections.singletonList(player), GameMode.SURVIVAL);

			// allow flying
			player.setAllowFlight(true);
			player.setFlying(true);
			player.setFlySpeed(0.1f);

			// show scoreboard
			GameAPI.get().getScoreboardHandler().display(player, arena.getApiArena(), ScoreboardType.SPECTATOR);

		}, 10L);

		// on other reasons than death
		if (reason != SpectateReason.DEATH) {
			// show team colors
			if (ConfigValue.player_color)
				for (Team team : arena.getTeamSettings().getTeams())
					VersionAdapter.getServerInfo().setNameColor(arena.getPlayersInTeam(team), Arrays.asList(player), team.getBungeeChatColor());
	
			// make player spectator
			arena.setSpectating(player, true);
	
			// update tab list
			ParseUtil.updateTabList(player, arena, true, true);
		}

		// Whether the join message is shown depends only on the reason, not on the death check
		// above.
		if (reason.isDisplayingJoinMessage())
			MessageBuilder.ofConfig(MessageKey.Spectator_Join).setPlaceholder("arena", arena.getDisplayName()).send(player);

		// Returns the registered spectator; every earlier failure path returns null instead.
		return spectator;
	}

	public static boolean leave(final Player player, final KickSpectatorReason reason) {
		// Removing first means a second call, or a call for someone not spectating, returns false
		// and fires no quit event.
		final SpectatorImpl spectator = spectators.remove(player);
		
		if (spectator == null)
			return false;
		
		// The finally block fires the quit event even if restoring state throws, so listeners
		// always see the leave.
		try {
			final Arena arena = spectator.getNativeArena();
			
			// For a death spectator only these two effects and flight are undone; inventory,
			// location and the rest of their state stay as they are.
			player.removePotionEffect(PotionEffectType.INVISIBILITY);
			player.removePotionEffect(PotionEffectType.SLOW_DIGGING);
			player.setAllowFlight(false);

			// on other reasons than death
			if (spectator.getReason() != SpectateReason.DEATH) {
				// restore vanillia player stuff
				player.getActivePotionEffects().forEach(e -> player.removePotionEffect(e.getType()));

				player.setAllowFlight(false);
	
				// remove spectator state
				arena.setSpectating(player, false);

				// update tab list
				ParseUtil.updateTabList(player, arena, true, false);

				// show player
				VersionAdapter.getServerInfo().sendGameMode(player, Collections.singletonList(player), player.getGameMode());
				VersionAdapter.getServerInfo().updateGameMode(player, player.getGameMode());

				// restore inventory
				if (reason.isApplyingStoredInventory())
					BedwarsGlobals.playerStateStore.restoreInventory(player, false);

				// teleport
				if (reason.isTeleportingToHub())
					BedwarsGlobals.teleportToHub(player);

				// update player color
				if (ConfigValue.player_color)
					arena.getTeams(false).forEach(t ->
							VersionAdapter.getServerInfo().updateNameColor(
									Collections.singletonList(player),
									t.getBungeeChatColor()));

				if (reason.isDisplayingLeaveMessage())
					MessageBuilder.ofConfig(MessageKey.Spectator_Leave).setPlaceholder("arena", arena.getDisplayName()).send(player);
			}
			
		} finally {
			Bukkit.getPluginManager().callEvent(new SpectatorQuitArenaEvent(spectator, reason));
		}
		
		return true;
	}

	/**
	 * Non-normal regeneration types get null straight away. Otherwise it tries the arena's
	 * spectator spawn if it lies inside the arena, then the spawn of the first team in iteration
	 * order, then the world spawn for WORLD regeneration or the region's centre for REGION.
	 */
	@Nullable
	public static Location getSpectateLocation(final Arena arena) {
		Location loc = null;

		// regeneration type
		if (!arena.getRegenerationType().isNormal())
			return null;

		// exists and is inside
		if (arena.getSpectatorSpawn() != null) {
			loc = arena.getSpectatorSpawn().toLocation(arena.getWorld());

			if (loc != null && !arena.isInside(loc))
				loc = null;
		}

		// first team spawn (or the only team spawn)
		if (loc == null) {
			// Requires at least one team, since iterator().next() throws NoSuchElementException on
			// an empty team set.
			final Team team = arena.getTeamSettings().getTeams().iterator().next();
			final XYZYP teamSpawnTemplate = arena.getTeamSettings().getSpawn(team);

			if (teamSpawnTemplate != null)
				loc = teamSpawnTemplate.toLocation(arena.getWorld());
		}

		// world spawn
		if (loc == null) {
			if (arena.getRegenerationType() == RegenerationType.WORLD)
				loc = arena.getWorld().getSpawnLocation();

			else if (arena.getRegenerationType() == RegenerationType.REGION) {
				// Midpoint of the two corners on each axis, truncated to int; corners at x 10 and
				// 31 give (31 - 10) / 2 + 10, which becomes 20.
				final int x = (int) ((arena.getRegionCorner2().getX() - arena.getRegionCorner1().getX()) / 2 + arena.getRegionCorner1().getX());
				final int y = (int) ((arena.getRegionCorner2().getY() - arena.getRegionCorner1().getY()) / 2 + arena.getRegionCorner1().getY());
				final int z = (int) ((arena.getRegionCorner2().getZ() - arena.getRegionCorner1().getZ()) / 2 + arena.getRegionCorner1().getZ());

				loc = ParseUtil.findSafeLocation(new Location(arena.getWorld(), x, y, z));
			}
		}

		return loc;
	}

	@Nullable
	public static SpectatorImpl getSpectatorByEntityId(final World world, final int entityId) {
		// On the main thread the entity is looked up through the server; on other threads the map
		// is scanned for a player in the same world with that entity id.
		if (Bukkit.isPrimaryThread()) {
			final Entity e = VersionAdapter.getServerInfo().getEntityById(world, entityId);

			// Non-player entities and players not in the map both end up returning null.
			if (e != null && e.getType() == EntityType.PLAYER)
				return spectators.get(e);

		} else {
			for (Map.Entry<Player, SpectatorImpl> en : spectators.entrySet()) {
				final Player p = en.getKey();

				if (p.getWorld().equals(world) && p.getEntityId() == entityId)
					return en.getValue();
			}
		}

		return null;
	}
}
