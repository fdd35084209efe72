package de.ralvoria.bedwars.api.player;

import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CloseableIterator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Access to the stored data of players: stats, achievements and properties.
 */
public interface PlayerDataAPI {
	
	/**
	 * Throws NullPointerException until the plug-in has set BedwarsAPILayer.INSTANCE.
	 */
	static PlayerDataAPI get(){
		return BedwarsAPILayer.INSTANCE.getPlayerDataAPI();
	}
	
	/**
	 * The result comes through the callback. The cached variants below answer at once and return
	 * empty values for players whose data isn't held.
	 */
	void getStats(UUID playerUUID, Consumer<PlayerStats> callback);
	
	/**
	 * The Optional is empty when no player of that name is found.
	 */
	void getStatsByName(String username, Consumer<Optional<PlayerStats>> callback);
	
	Optional<PlayerStats> getStatsCached(UUID playerUUID);
	
	Collection<PlayerStats> getCachedStats();
	
	void getAchievements(UUID playerUUID, Consumer<PlayerAchievements> callback);
	
	Optional<PlayerAchievements> getAchievementsCached(UUID playerUUID);
	
	Collection<PlayerAchievements> getCachedAchievements();
	
	void getProperties(UUID playerUUID, Consumer<PlayerProperties> callback);
	
	Optional<PlayerProperties> getPropertiesCached(UUID playerUUID);
	
	Collection<PlayerProperties> getCachedProperties();
	
	Collection<PlayerStatSet> getRegisteredStatSets();
	
	Optional<PlayerStatSet> getStatsDataSet(String id);
	
	void registerStatSet(PlayerStatSet statSet);
	
	boolean unregisterStatSet(PlayerStatSet statSet);
	
	/**
	 * The UUIDs of all players of whom anything is stored. The iterator has to be closed.
	 */
	CloseableIterator<UUID> fetchAllStoredUUIDs();
	
	/**
	 * Each flag selects one kind of data to delete. The callback may be null and receives a
	 * Boolean outcome.
	 */
	void purgePlayerData(UUID playerUUID, boolean stats, boolean achievements, boolean properties, boolean localizedStats, @Nullable Consumer<Boolean> callback);
	
	void purgeAllPlayerData(boolean stats, boolean achievements, boolean properties, boolean localizedStats, @Nullable Consumer<Boolean> callback);
	
	/**
	 * @param minRank the first rank, starting at 1
	 * @param maxRank the last rank, inclusive
	 */
	void fetchLeaderboard(PlayerStatSet statSet, int minRank, int maxRank, Consumer<LeaderboardFetchResult> callback);
	
	void fetchLeaderboardPosition(UUID playerUUID, PlayerStatSet statSet, Consumer<Integer> callback);
	
	/**
	 * When no SQL service is used, openSQLConnection returns null instead of a connection.
	 */
	boolean isSQLServiceActive();
	
	/**
	 * @return a new connection that the caller has to close, or null when no SQL service is used
	 */
	@Nullable Connection openSQLConnection() throws SQLException;
}
