/*
 * Clears stats, achievements and properties for one player or for all players, first in the
 * in-memory caches and then in storage. Each purge fires a PlayerDataPurgeEvent. A cancelled event
 * stops everything and reports false. With skipStorage, true is reported right after the cache
 * clears. Otherwise the storage purge reports its result through a callback moved onto the main
 * thread.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerDataPurgeEvent;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class StatsResetter {
	
	/**
	 * At least one of stats, achievements or properties must be true. A null callback becomes a
	 * no-op, so every later branch can call it unconditionally. The event carries this player's
	 * UUID and no stat set filter.
	 */
	public static void purge(@Nullable final CommandSender sender, final UUID uuid, final boolean stats, final boolean achievements, final boolean properties,
							 final boolean skipStorage, @Nullable Consumer<Boolean> callback) {
		Validate.notNull(uuid, "uuid");
		if(!stats && !achievements && !properties)
			throw new IllegalArgumentException("Passed false with each component");
		
		// default cb
		if(callback == null)
			callback = value -> {};
		
		// call event
		final PlayerDataPurgeEvent e = new PlayerDataPurgeEvent(
				sender,
				uuid,
				stats,
				achievements,
				properties,
				skipStorage,
				null);
		
		Bukkit.getPluginManager().callEvent(e);
		
		// check cancellation
		if(e.isCancelled()){
			callback.accept(false);
			return;
		}
		
		// update cache values
		if(stats){
			// Only profiles that are currently cached are cleared here. A player who is not cached
			// is reached only through the storage purge.
			PlayerStats2.getCached(uuid).ifPresent(stats2 -> stats2.getValues().clear());
		}
		
		if(achievements){
			PlayerAchievements.getCached(uuid).ifPresent(playerAchievements -> playerAchievements.getEarnDates().clear());
		}
		
		if(properties){
			LeaderboardEntry.getCached(uuid).ifPresent(entry -> entry.getProperties().clear());
		}
		
		// skip storage?
		if(skipStorage){
			// With skipStorage the callback runs synchronously on the calling thread, not through
			// the main-thread wrapper.
			callback.accept(true);
			return;
		}
		
		// run db update
		final Consumer<Boolean> finalCallback = Scheduler.wrapOnMainThread(callback);
		
		ServiceRegistry.database.getPlayerDataStorage().purgePlayer(uuid, stats, achievements, properties, finalCallback);
	}
	
	/**
	 * Purges every player, so the event gets a null UUID. statSetIds narrows a stats purge to
	 * those keys and is rejected unless stats is true.
	 */
	public static void purgeAll(@Nullable final CommandSender sender, final boolean stats, final boolean achievements, final boolean properties,
								final boolean skipStorage, @Nullable Set<String> statSetIds, @Nullable Consumer<Boolean> callback) {
		Validate.isTrue(statSetIds == null || stats, "statSetIds is only allowed when purging stats");
		if(!stats && !achievements && !properties)
			throw new IllegalArgumentException("Passed false with each component");
		
		// default values
		if(callback == null)
			callback = value -> {};
		// Wrapped read-only before it reaches the event and storage, so listeners cannot change it
		// through this reference.
		if(statSetIds != null)
			statSetIds = Collections.unmodifiableSet(statSetIds);
		
		// call event
		final PlayerDataPurgeEvent e = new PlayerDataPurgeEvent(
				sender,
				null,
				stats,
				achievements,
				properties,
				skipStorage,
				statSetIds);
		
		Bukkit.getPluginManager().callEvent(e);
		
		// check cancellation
		if(e.isCancelled()){
			callback.accept(false);
			return;
		}
		
		// update cache values
		if(stats){
			// Without statSetIds, every cached stats map is emptied. With {"a","b"}, only the keys
			// "a" and "b" are removed from each cached map, and all other keys stay.
			if(statSetIds == null){
				for(final PlayerStats2 _stats: Registries.playerStatsCache.getValues()){
					_stats.getValues().clear();
				}
			}else{
				for(final PlayerStats2 _stats: Registries.playerStatsCache.getValues()){
					_stats.getValues().keySet().removeAll(statSetIds);
				}
			}
		}
		
		if(achievements){
			for(final PlayerAchievements _achievements: Registries.playerAchievementCache.getValues())
				_achievements.getEarnDates().clear();
		}
		
		if(properties){
			for(final LeaderboardEntry entry: Registries.playerPropertyCache.getValues())
				entry.getProperties().clear();
		}
		
		// skip storage?
		if(skipStorage){
			callback.accept(true);
			return;
		}
		
		// run db update
		final Consumer<Boolean> finalCallback = Scheduler.wrapOnMainThread(callback);
		
		// The same statSetIds goes to storage, so storage applies the narrowing that was applied
		// to the cache.
		ServiceRegistry.database.getPlayerDataStorage().purgeAll(stats, achievements, properties, statSetIds, finalCallback);
	}
}
