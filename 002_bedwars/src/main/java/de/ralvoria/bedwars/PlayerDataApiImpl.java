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
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Validates API arguments and delegates to the internal player-data classes, caches and storage
 * backend.
 */
public class PlayerDataApiImpl implements PlayerDataAPI {
	
	@Override
	public void getStats(final UUID playerUUID, final Consumer<PlayerStats> callback){
		Validate.notNull(playerUUID, "id");
		Validate.notNull(callback, "callback");
		
		PlayerStatsData.withStats(playerUUID, stats -> callback.accept(stats));
	}

	@Override
	public void getStatsByName(final String internalUsername, final Consumer<Optional<PlayerStats>> callback){
		Validate.notNull(internalUsername, "name");
		Validate.notNull(callback, "callback");
		
		// Re-wraps the Optional to widen the internal stats type to the API's PlayerStats.
		PlayerStatsData.withStatsByName(internalUsername, stats -> {
			if(stats.isPresent())
				callback.accept(Optional.of(stats.get()));
			else
				callback.accept(Optional.empty());
		});
	}
	
	@Override
	public Optional<PlayerStats> getStatsCached(final UUID playerUUID){
		Validate.notNull(playerUUID, "id");
		
		// Converts the Optional of the internal type into an Optional of the API type.
		return Optional.ofNullable(PlayerStatsData.getStats(playerUUID).orElse(null));
	}
	
	@Override
	public Collection<PlayerStats> getCachedStats(){
		// Caches are exposed only as read-only views.
		return Collections.unmodifiableCollection(Hooks.statsCache.getAll());
	}
	
	@Override
	public void getAchievements(final UUID playerUUID, final Consumer<PlayerAchievements> callback){
		Validate.notNull(playerUUID, "id");
		Validate.notNull(callback, "callback");
		
		PlayerAchievementsData.withAchievements(playerUUID, achievements -> callback.accept(achievements));
	}
	
	@Override
	public Optional<PlayerAchievements> getAchievementsCached(final UUID playerUUID){
		Validate.notNull(playerUUID, "id");
		
		return Optional.ofNullable(PlayerAchievementsData.getAchievements(playerUUID).orElse(null));
	}
	
	@Override
	public Collection<PlayerAchievements> getCachedAchievements(){
		return Collections.unmodifiableCollection(Hooks.achievementsCache.getAll());
	}
	
	@Override
	public void getProperties(final UUID playerUUID, final Consumer<PlayerProperties> callback){
		Validate.notNull(playerUUID, "id");
		Validate.notNull(callback, "callback");
		
		de.ralvoria.bedwars.game.playerdata.PlayerProperties.whenLoaded(playerUUID, properties -> callback.accept(properties));
	}
	
	@Override
	public Optional<PlayerProperties> getPropertiesCached(final UUID playerUUID){
		Validate.notNull(playerUUID, "id");
		
		return Optional.ofNullable(de.ralvoria.bedwars.game.playerdata.PlayerProperties.findByUUID(playerUUID).orElse(null));
	}
	
	@Override
	public Collection<PlayerProperties> getCachedProperties(){
		return Collections.unmodifiableCollection(Hooks.propertiesCache.getAll());
	}

	@Override
	public Collection<PlayerStatSet> getRegisteredStatSets(){
		return Collections.unmodifiableCollection(Hooks.PlayerStatSetParser.getAll());
	}
	
	@Override
	public Optional<PlayerStatSet> getStatsDataSet(final String id){
		Validate.notNull(id, "id");
		
		return Hooks.PlayerStatSetParser.find(id);
	}
	
	@Override
	public void registerStatSet(final PlayerStatSet statSet){
		Validate.notNull(statSet, "dataSet");

		// Ids must be unique; a duplicate throws instead of replacing the existing set.
		if(Hooks.PlayerStatSetParser.find(statSet.getId()).isPresent())
			throw new IllegalStateException("There's already a StatSet present with that id");

		Hooks.PlayerStatSetParser.register(statSet.getId(), statSet);
		// Ties removal to the owning plugin, so the set is removed by id when that plugin's tasks
		// are run.
		BedwarsGlobals.addPluginTask(statSet.getPlugin(), new RemoveStatSetTask(statSet));
	}
	
	@Override
	public boolean unregisterStatSet(final PlayerStatSet statSet){
		Validate.notNull(statSet, "dataSet");

		// Removes only if the entry under this id is this very instance.
		if(!Hooks.PlayerStatSetParser.remove(statSet.getId(), statSet))
			return false;

		// remove from plugin tasks
		final Iterator<Runnable> it = Hooks.pluginTasks.get(statSet.getPlugin()).get().iterator();

		while(it.hasNext()){
			final Runnable task = it.next();

			if(task instanceof RemoveStatSetTask){
				if(((RemoveStatSetTask) task).statSet == statSet){
					it.remove();
					break;
				}
			}
		}

		return true;
	}

	@Override
	public CloseableIterator<UUID> fetchAllStoredUUIDs(){
		return BedwarsGlobals.migrationHandler.getManagement().fetchAllUuids();
	}

	@Override
	public void purgePlayerData(final UUID playerUuid, final boolean stats, final boolean achievements, final boolean properties, final boolean localizedStats, @Nullable final Consumer<Boolean> callback){
		// Blocks the caller until the purge call has run on the main thread; the callback may be
		// null.
		MainThread.runSyncAndWait(() -> PlayerDataPurger.purge(null, playerUuid, stats, achievements, properties, localizedStats, callback));
	}

	@Override
	public void purgeAllPlayerData(final boolean stats, final boolean achievements, final boolean properties, final boolean localizedStats, @Nullable final Consumer<Boolean> callback){
		MainThread.runSyncAndWait(() -> PlayerDataPurger.purgeAll(null, stats, achievements, properties, localizedStats, callback));
	}

	@Override
	public void fetchLeaderboard(final PlayerStatSet statSet, final int minRank, final int maxRank, final Consumer<LeaderboardFetchResult> callback){
		Validate.notNull(statSet, "statSet");
		Validate.notNull(callback, "callback");
		Validate.isTrue(minRank >= 1, "minRank must be >= 1");
		Validate.isTrue(minRank <= maxRank, "minRank must be <= maxRank");
		// Only stat sets registered here can be ranked.
		Validate.isTrue(Hooks.PlayerStatSetParser.containsValue(statSet), "statSet is not registered");

		// Ranks are 1-based and inclusive. For example, 1..10 gives amount 10 at offset 0, and
		// 11..20 gives amount 10 at offset 10.
		final int amount = maxRank - minRank + 1;

		// The result is handled on the main thread, where the caches below are read.
		BedwarsGlobals.migrationHandler.getPlayerStats().fetchLeaderboard(statSet, minRank - 1, amount, MainThread.wrapSync(stats -> {
			final PlayerStatsData[] playerStats = new PlayerStatsData[amount];
			final de.ralvoria.bedwars.game.playerdata.PlayerProperties[] playerProperties = new de.ralvoria.bedwars.game.playerdata.PlayerProperties[amount];

			// Fewer results than requested leave trailing null slots. The loop stops at the first
			// missing or incomplete pair.
			for(int i = 0; i < stats.length && stats[i] != null && stats[i].getKey() != null && stats[i].getValue() != null; i++){
				final UUID playerUuid = stats[i].getKey().getPlayerUUID();

				// Prefers the cached instance over the one just loaded, so callers see the live
				// object.
				playerStats[i] = (PlayerStatsData) Hooks.statsCache.find(playerUuid).orElse(stats[i].getKey());
				playerProperties[i] = (de.ralvoria.bedwars.game.playerdata.PlayerProperties) Hooks.propertiesCache.find(playerUuid).orElse(stats[i].getValue());
			}

			callback.accept(new LeaderboardFetchResult(statSet, minRank, maxRank, playerStats, playerProperties));
		}));
	}

	@Override
	public void fetchLeaderboardPosition(final UUID playerUuid, final PlayerStatSet statSet, final Consumer<Integer> callback){
		Validate.notNull(playerUuid, "playerUUID");
		Validate.notNull(statSet, "statSet");
		Validate.notNull(callback, "callback");

		BedwarsGlobals.migrationHandler.getPlayerStats().fetchLeaderboardPosition(playerUuid, statSet, MainThread.wrapSync(callback));
	}

	@Override
	public boolean isSQLServiceActive(){
		// SQL access exists only when the active storage backend is SqlStorage.
		return BedwarsGlobals.migrationHandler instanceof SqlStorage;
	}

	@Override
	@Nullable
	public Connection openSQLConnection() throws SQLException{
		if(!this.isSQLServiceActive())
			return null;

		// Hands out a new JDBC connection from the backend's data source; the caller has to close
		// it.
		return ((SqlStorage) BedwarsGlobals.migrationHandler).getDataSource().getConnection();
	}

	/**
	 * Plugin task that removes the stat set by id; unregisterStatSet matches it by its statSet
	 * field.
	 */
	static class RemoveStatSetTask implements Runnable {
		
		PlayerStatSet statSet;

		public RemoveStatSetTask(final PlayerStatSet statSet){
			this.statSet = statSet;
		}
		
		@Override
		public void run(){
			Hooks.PlayerStatSetParser.removeById(this.statSet.getId());
		}
	}
}
