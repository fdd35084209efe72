package de.ralvoria.bedwars;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

class AbstractSqlStorage extends StorageHandler<SqlDataStorage> {

	static final String STATS_TABLE = "mbedwars_player_stats";
	static final String ACHIEVEMENTS_TABLE = "mbedwars_player_achievements";
	static final String PROPERTIES_TABLE = "mbedwars_player_properties";
	static final String LOCKS_TABLE = "mbedwars_player_locks";

	AbstractSqlStorage(SqlDataStorage storage) {
		super(storage);
	}

	Connection getConnection() throws SQLException {
		return this.connector.dataSource.getConnection();
	}

	void evictConnection(Connection connection) {
		this.connector.dataSource.evictConnection(connection);
	}

	StatsUuidIndex getStorageType() {
		return this.connector.storageType;
	}

	/**
	 * Logs a permission hint for "Access denied" messages and always prints the stack trace; it
	 * never rethrows.
	 */
	void handleError(Exception e) {
		final String message = e.getMessage();

		// print how to fix permission errors.
		if (message != null && message.startsWith("Access denied for user '")) {
			this.connector.getLogger().warning("SQL possibly doesn't work because you are missing either"
					+ " of the following permissions for the database: ALTER, ALTER_ROUTINE, CREATE,"
					+ " CREATE_ROUTINE, CREATE_TEMPORARY_TABLES, DELETE, EXECUTE, INDEX, INSERT, SELECT,"
					+ " UPDATE");
		}

		// print the exception stacktrace
		e.printStackTrace();
	}

	RemoteCache<UUID> getLockCache() {
		return this.connector.getIndexingStorage().lockCache;
	}

	/**
	 * Passes whether the player may be treated as locked. For players not on this server the
	 * result is whether instant player data syncing is active; for online players it waits until
	 * the lock cache has loaded them and then always reports true.
	 */
	void checkLock(UUID uuid, Consumer<Boolean> consumer) {
		// player is not on this server
		if (Bukkit.getPlayer(uuid) == null) {
			// The callback always runs asynchronously, so callers must not assume it runs on the
			// calling thread.
			this.runAsync(() -> consumer.accept(this.isInstantSyncActive()));

			return;
		}

		this.getLockCache().request(uuid, () -> {
			this.runAsync(() -> consumer.accept(true));
		});
	}
}
