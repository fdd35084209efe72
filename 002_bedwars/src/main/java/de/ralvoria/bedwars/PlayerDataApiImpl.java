/*
 * Serves the public player-data API by delegating to the plugin's internal stats, achievements and
 * properties loaders, to caches held in Registries, and to the storage service in ServiceRegistry.
 * Asynchronous getters validate their arguments and pass the callback to the internal loader,
 * while the cached variants return only what is already in memory. A registered stat set is paired
 * with a plugin cleanup task that removes it later, and unregisterStatSet undoes both. Leaderboard
 * queries go to the stats storage, and their results are delivered on the main thread.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.LeaderboardFetchResult;
import de.ralvoria.bedwars.api.player.PlayerAchievements;
import de.ralvoria.bedwars.api.player.PlayerDataAPI;
import de.ralvoria.bedwars.api.player.PlayerProperties;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerStats;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CloseableIterator;
import de.ralvoria.bedwars.tools.Validate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

public class PlayerDataApiImpl implements PlayerDataAPI {
	
	@Override
	public void getStats(final UUID playerUUID, final Consumer<PlayerStats> callback){
		Validate.notNull(playerUUID, "id");
		Validate.notNull(callback, "callback");
		
		PlayerStats2.load(playerUUID, stats -> callback.accept(stats));
	}

	@Override
	public void getStatsByName(final String internalUsername, final Consumer<Optional<PlayerStats>> callback){
		Validate.notNull(internalUsername, "name");
		Validate.notNull(callback, "callback");
		
		// Re-wraps the Optional, because an Optional of the internal stats type is not an
		// Optional<PlayerStats>. An empty result becomes Optional.empty().
		PlayerStats2.findByName(internalUsername, stats -> {
			if(stats.isPresent())
				callback.accept(Optional.of(stats.get()));
			else
				callback.accept(Optional.empty());
		});
	}
	
	@Override
	public Optional<PlayerStats> getStatsCached(final UUID playerUUID){
		Validate.notNull(playerUUID, "id");
		
		// The same widening: orElse(null) followed by ofNullable turns the internal Optional into
		// one of the API type.
		return Optional.ofNullable(PlayerStats2.getCached(playerUUID).orElse(null));
	}
	
	@Override
	public Collection<PlayerStats> getCachedStats(){
		// Read-only view of the cache's values; only players already loaded are included.
		return Collections.unmodifiableCollection(Registries.playerStatsCache.getValues());
	}
	
	@Override
	public void getAchievements(final UUID playerUUID, final Consumer<PlayerAchievements> callback){
		Validate.notNull(playerUUID, "id");
		Validate.notNull(callback, "callback");
		
		// Fully qualified because the imported API interface PlayerAchievements has the same
		// simple name.
		de.ralvoria.bedwars.PlayerAchievements.loadAndAcquire(playerUUID, achievements -> callback.accept(achievements));
	}
	
	@Override
	public Optional<PlayerAchievements> getAchievementsCached(final UUID playerUUID){
		Validate.notNull(playerUUID, "id");
		
		return Optional.ofNullable(de.ralvoria.bedwars.PlayerAchievements.getCached(playerUUID).orElse(null));
	}
	
	@Override
	public Collection<PlayerAchievements> getCachedAchievements(){
		return Collections.unmodifiableCollection(Registries.playerAchievementCache.getValues());
	}
	
	@Override
	public void getProperties(final UUID playerUUID, final Consumer<PlayerProperties> callback){
		Validate.notNull(playerUUID, "id");
		Validate.notNull(callback, "callback");
		
		// Properties are loaded and cached through LeaderboardEntry.
		LeaderboardEntry.loadAndAcquire(playerUUID, properties -> callback.accept(properties));
	}
	
	@Override
	public Optional<PlayerProperties> getPropertiesCached(final UUID playerUUID){
		Validate.notNull(playerUUID, "id");
		
		return Optional.ofNullable(LeaderboardEntry.getCached(playerUUID).orElse(null));
	}
	
	@Override
	public Collection<PlayerProperties> getCachedProperties(){
		return Collections.unmodifiableCollection(Registries.playerPropertyCache.getValues());
	}

	@Override
	public Collection<PlayerStatSet> getRegisteredStatSets(){
		return Collections.unmodifiableCollection(Registries.statSets.getValues());
	}
	
	@Override
	public Optional<PlayerStatSet> getStatsDataSet(final String id){
		Validate.notNull(id, "id");
		
		return Registries.statSets.find(id);
	}
	
	@Override
	public void registerStatSet(final PlayerStatSet statSet){
		Validate.notNull(statSet, "dataSet");

		// Ids must be unique, so a second set with the same id is rejected before anything is
		// stored.
		if(Registries.statSets.find(statSet.getId()).isPresent())
			throw new IllegalStateException("There's already a StatSet present with that id");

		Registries.statSets.store(statSet.getId(), statSet);
		// Ties removal to the owning plugin, so the set is removed by id when that plugin's
		// cleanups are run.
		ConfigUtil.addPluginRunnable(statSet.getPlugin(), new RemoveStatSetTask(statSet));
	}
	
	@Override
	public boolean unregisterStatSet(final PlayerStatSet statSet){
		Validate.notNull(statSet, "dataSet");

		// removeEntry must match both the id and this instance. If a different set holds the id,
		// it returns false and nothing else changes.
		if(!Registries.statSets.removeEntry(statSet.getId(), statSet))
			return false;

		// remove from the plugin's cleanups
		final Collection<Runnable> cleanups = Registries.pluginCleanups.find(statSet.getPlugin()).orElse(null);

		if(cleanups != null){
			// Loops over a copy so that removing the task cannot disturb the iteration. Only the
			// first task holding this same instance is removed.
			for(Runnable task : new ArrayList<>(cleanups)){
				if(task instanceof RemoveStatSetTask && ((RemoveStatSetTask) task).statSet == statSet){
					ConfigUtil.removePluginRunnable(statSet.getPlugin(), task);
					break;
				}
			}
		}

		return true;
	}

	@Override
	public CloseableIterator<UUID> fetchAllStoredUUIDs(){
		// Returned straight from player-data storage; as a CloseableIterator it is left to the
		// caller to close.
		return ServiceRegistry.database.getPlayerDataStorage().iterateUuids();
	}

	@Override
	public void purgePlayerData(final UUID playerUuid, final boolean stats, final boolean achievements, final boolean properties, final boolean localizedStats, @Nullable final Consumer<Boolean> callback){
		// Blocks the caller until the purge call has run on the main thread; the callback may be
		// null. With localizedStats only the loaded data is purged, not the storage.
		Scheduler.runOnMainThreadAndWait(() -> StatsResetter.purge(null, playerUuid, stats, achievements, properties, localizedStats, callback));
	}

	@Override
	public void purgeAllPlayerData(final boolean stats, final boolean achievements, final boolean properties, final boolean localizedStats, @Nullable final Consumer<Boolean> callback){
		// The same blocking hand-off to the main thread as purgePlayerData, but for all stored
		// players.
		Scheduler.runOnMainThreadAndWait(() -> StatsResetter.purgeAll(null, stats, achievements, properties, localizedStats, null, callback));
	}

	@Override
	public void fetchLeaderboard(final PlayerStatSet statSet, final int minRank, final int maxRank, final Consumer<LeaderboardFetchResult> callback){
		Validate.notNull(statSet, "statSet");
		Validate.notNull(callback, "callback");
		Validate.isTrue(minRank >= 1, "minRank must be >= 1");
		Validate.isTrue(minRank <= maxRank, "minRank must be <= maxRank");
		Validate.isTrue(Registries.statSets.containsValue(statSet), "statSet is not registered");

		// Ranks are 1-based and inclusive. For example, minRank 3 and maxRank 7 give amount 5 and
		// a storage offset of 2.
		final int amount = maxRank - minRank + 1;

		// The result handler is wrapped to run on the main thread, where the caches below are
		// read.
		ServiceRegistry.database.getStatsStorage().fetchLeaderboard(statSet, minRank - 1, amount, Scheduler.wrapOnMainThread(entries -> {
			final PlayerStats[] playerStats = new PlayerStats[amount];
			final PlayerProperties[] playerProperties = new PlayerProperties[amount];

			// Stops at the first missing or incomplete entry, so every later slot stays null. The
			// arrays always have amount slots, even when fewer rows come back.
			for(int i = 0; i < entries.length && i < amount && entries[i] != null && entries[i].getKey() != null && entries[i].getValue() != null; i++){
				final UUID playerUuid = entries[i].getKey().getPlayerUUID();

				// A player already in the cache gets the in-memory object; otherwise the object
				// read for the leaderboard is used.
				playerStats[i] = Registries.playerStatsCache.find(playerUuid).orElse(entries[i].getKey());
				playerProperties[i] = Registries.playerPropertyCache.find(playerUuid).orElse(entries[i].getValue());
			}

			callback.accept(new LeaderboardFetchResult(statSet, minRank, maxRank, playerStats, playerProperties));
		}));
	}

	@Override
	public void fetchLeaderboardPosition(final UUID playerUuid, final PlayerStatSet statSet, final Consumer<Integer> callback){
		Validate.notNull(playerUuid, "playerUUID");
		Validate.notNull(statSet, "statSet");
		Validate.notNull(callback, "callback");

		ServiceRegistry.database.getStatsStorage().fetchLeaderboardPosition(playerUuid, statSet, Scheduler.wrapOnMainThread(callback));
	}

	@Override
	public boolean isSQLServiceActive(){
		// True only when the database service is the SQL-backed storage.
		return ServiceRegistry.database instanceof SqlStorage;
	}

	@Override
	@Nullable
	public Connection openSQLConnection() throws SQLException{
		// Returns null rather than throwing when another storage type is active. A connection that
		// is returned is the caller's to close.
		if(!this.isSQLServiceActive())
			return null;

		return ((SqlStorage) ServiceRegistry.database).getDataSource().getConnection();
	}

	/**
	 * Plugin cleanup that removes the stat set by id; unregisterStatSet matches it by its statSet
	 * field.
	 */
	static class RemoveStatSetTask implements Runnable {
		
		/**
		 * Compared by identity in unregisterStatSet, so it must be the same instance that was
		 * registered.
		 */
		PlayerStatSet statSet;

		public RemoveStatSetTask(final PlayerStatSet statSet){
			this.statSet = statSet;
		}
		
		@Override
		public void run(){
			// Removes only if the id still maps to this exact set, so a newer set registered under
			// the same id survives.
			Registries.statSets.removeEntry(this.statSet.getId(), this.statSet);
		}
	}
}
