/*
 * Base for back-end-specific store implementations bound to one AbstractStorage connector.
 * Background work goes through that connector's task queue. parseDate reads stored timestamps in
 * either ISO-8601 or a fixed pattern. The nested interfaces describe the stats, achievement,
 * properties and management stores. Their operations return results through callbacks, not return
 * values, and the management store also offers a closeable iterator of player ids.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CloseableIterator;
import de.ralvoria.bedwars.tools.Either;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public abstract class StorageHandler<Connector extends AbstractStorage> {

	/**
	 * One formatter per thread because SimpleDateFormat is not thread-safe; AbstractStorage's
	 * worker threads remove their copy when they exit.
	 */
	@Deprecated
	protected static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {

		protected SimpleDateFormat createFormatter() {
			return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.ENGLISH);
		}

		@Override
		protected SimpleDateFormat initialValue() {
			// Each thread's first get() builds a new formatter for the pattern month-day-year
			// hour:minute:second, English locale.
			return createFormatter();
		}
	};
	protected final Connector connector;

	// --------------------------
	//        UTILITY
	// --------------------------
	public void runAsync(Runnable runnable) {
		// runTask's result is ignored, so after shutdown the runnable is silently dropped.
		this.connector.runTask(runnable);
	}

	// --------------------------
	//           UTILS
	// --------------------------
	protected boolean isInstantSyncActive() {
		return RemoteAPI.get().isInstantPlayerDataSyncingActive();
	}

	@Nullable
	protected OffsetDateTime parseDate(final String input) {
		if (input == null)
			return null;

		try {
			return OffsetDateTime.parse(input);
		} catch (Exception e) {
			try {
				return DATE_FORMAT.get().parse(input).toInstant().atOffset(OffsetDateTime.now().getOffset());
			} catch (Exception e2) {
				e.printStackTrace();
				e2.printStackTrace();
				return null;
			}
		}
	}

	// ------------------
	//       INIT
	// ------------------
	public StorageHandler(Connector connector) {
		this.connector = connector;
	}

	// ------------------
	//     CONNECTOR
	// ------------------
	public Connector getConnector() {
		return this.connector;
	}

	// ------------------
	//      HANDLER
	// ------------------
	public interface StatsStore {

		/**
		 * The key is either a player UUID or a String.
		 */
		void loadStats(Either<UUID, String> key, DataLoadCallback<PlayerStatsData> cb);

		void saveStats(PlayerStatsData data, @Nullable Runnable cb);

		void saveAllStats(Collection<PlayerStatsData> data, @Nullable Runnable cb);

		/**
		 * Returns leaderboard rows starting at offset, at most limit of them, each pairing stats
		 * with that player's properties.
		 */
		void fetchLeaderboard(PlayerStatSet set, int offset, int limit, Consumer<Map.Entry<PlayerStatsData, PlayerProperties>[]> cb);

		void fetchLeaderboardPosition(UUID uuid, PlayerStatSet set, Consumer<Integer> cb);

	}

	public interface AchievementStore {

		void loadPlayer(UUID uuid, DataLoadCallback<PlayerAchievementsData> cb);

		void savePlayer(PlayerAchievementsData achievements, @Nullable Runnable cb);

		void saveAllPlayers(Collection<PlayerAchievementsData> achievements, @Nullable Runnable cb);

	}

	public interface LockStore {

		CloseableIterator<UUID> iterateUuids();

		void countPlayers(Consumer<Integer> cb);

		void deletePlayer(UUID uuid);

		/**
		 * Called by AbstractStorage.shutdown before its executor is stopped.
		 */
		void flushAll();

		void setServerName(String serverName);

		/**
		 * The three flags choose which kinds of data are removed; the callback is optional.
		 */
		void purgePlayer(UUID uuid, boolean stats, boolean achievements, boolean properties, @Nullable Consumer<Boolean> cb);

		void purgeAll(boolean stats, boolean achievements, boolean properties, @Nullable Consumer<Boolean> cb);

	}

	public interface PropertiesStore {

		void loadProperties(UUID uuid, DataLoadCallback<PlayerProperties> cb);

		void saveProperties(PlayerProperties props, @Nullable Runnable cb);

		void saveAllProperties(Collection<PlayerProperties> props, @Nullable Runnable cb);

	}

}
