/*
 * Shared base for the SQL storage handlers. It exposes the connector's pooled data source, its
 * batching flag and its per-player lock manager. It also supplies three helpers: error logging,
 * per-player ordered execution on the connector, and bounded retry of statements.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.ThrowingRunnable;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.SQLSyntaxErrorException;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

class SqlDatabaseBase extends StorageHandlers<SqlStorage> {

    /**
     * Table names that subclasses pass into the SqlQueries templates and raw statements.
     */
    static final String
            STATS_TABLE = "mbedwars_player_stats",
            ACHIEVEMENTS_TABLE = "mbedwars_player_achievements",
            PROPERTIES_TABLE = "mbedwars_player_properties",
            USERNAMES_TABLE = "mbedwars_player_usernames",
            LOCKS_TABLE = "mbedwars_player_locks";

    SqlDatabaseBase(SqlStorage sql) {
        super(sql);
    }

    @SneakyThrows
    Connection getConnection() {
        // @SneakyThrows lets the checked SQLException from the pool pass up unchecked to the
        // callers' catch blocks.
        return connector.dataSource.getConnection();
    }

    void evictConnection(final Connection conn) {
        connector.dataSource.evictConnection(conn);
    }

    StatsUuidIndex getStatsIndex() {
        return connector.databaseType;
    }

    boolean isBatchingEnabled() {
        return connector.supportsBatchUpdates;
    }

    /**
     * When the message starts with the access-denied prefix, logs the list of database permissions
     * needed. The stack trace is printed in every case.
     */
    void logSqlError(Exception e) {
        final String str = e.getMessage();

        if (str != null && str.startsWith("Access denied for use '"))
            connector.getLogger().warning("SQL possibly doesn't work because you are missing either of the following permissions for the database: ALTER, ALTER_ROUTINE, CREATE, CREATE_ROUTINE, CREATE_TEMPORARY_TABLES, DELETE, EXECUTE, INDEX, INSERT, SELECT, UPDATE");

        e.printStackTrace();
    }

    LockManager<UUID> getUuidLoader() {
        return connector.getPlayerDataStore().playerLocks;
    }

    void runWithPlayerLock(UUID player, Consumer<Boolean> callback) {
        // Offline players are not queued behind the per-player loader; whether their data may be
        // written is decided by isInstantSyncActive. Online players always get true, but only after
        // earlier tasks for the same UUID have run.
        if (Bukkit.getPlayer(player) == null)
            runOnConnector(() -> callback.accept(isInstantSyncActive()));
        else
            getUuidLoader().lock(player, () -> runOnConnector(() -> callback.accept(true)));
    }

    /**
     * Makes at most 5 attempts. Only failures whose message mentions PROCEDURE together with "does
     * not exist" or "already exists" are retried, after 50, 100, 200 and 400 ms. Any other failure
     * is rethrown at once. A fifth failure of any kind is wrapped in SQLSyntaxErrorException with
     * the last error as its cause.
     */
    @SneakyThrows
    void runWithRetry(ThrowingRunnable runnable) {
        byte tries = 5;
        short millis = 50;

        while (true) {
            try {
                runnable.run();
                break;
            } catch (Exception e) {
                tries--;

                if (tries == 0)
                    throw new SQLSyntaxErrorException("Even failed with multiple attempts", e);

                // retry with a growing delay when a stored procedure is missing or already exists
                final String str = e.getMessage();

                if (str != null
                        && str.contains("PROCEDURE")
                        && (str.contains("does not exist") || str.contains("already exists"))) {

                    Thread.sleep(millis);

                    millis *= 2;

                    continue;
                }

                throw e;
            }
        }
    }
}
