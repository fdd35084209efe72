/*
 * Stores per-player bookkeeping in SQL: cross-server player locks, schema setup with legacy
 * migrations, UUID listing and counting, lookup by name, and purges for one player or for whole
 * tables. Most methods hand their work to runOnConnector, open a fresh connection from
 * getConnection for that task, and log failures through logSqlError. Methods that take a callback
 * invoke it in a finally block, so it fires once with a default value even when the query fails.
 * The lock manager built in the constructor keeps lock rows in the locks table, keyed by UUID and
 * tagged with a server name.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CloseableIterator;
import de.ralvoria.bedwars.tools.ThrowingConsumer;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.SneakyThrows;
import org.bukkit.Bukkit;

class SqlPlayerDataStore extends SqlDatabaseBase implements StorageHandlers.GenericHandler {

    /**
     * Built once per store; its server name comes from the constructor argument or from
     * LockManager's default, and the overrides below decide online status and lock ownership.
     */
    final LockManager<UUID> playerLocks;

    SqlPlayerDataStore(final SqlStorage connector, final @Nullable String customLockName) {
        super(connector);
        this.playerLocks = this.createLockCache(customLockName);
    }

    /**
     * Builds an anonymous LockManager that runs its work through runOnConnector; a null
     * customLockName falls back to LockManager.getDefaultServerName().
     */
    private LockManager<UUID> createLockCache(final @Nullable String customLockName) {
        return new LockManager<UUID>(this::runOnConnector, customLockName != null ? customLockName : LockManager.getDefaultServerName()) {

            @Override
            protected boolean isOnline(final UUID uuid) {
                // A player counts as online only when Bukkit resolves the UUID to a player on this
                // server.
                return Bukkit.getPlayer(uuid) != null;
            }

            @Override
            protected boolean isLockedByOtherServer(final UUID uuid) {
                try (final Connection connection = getConnection();
                     final PreparedStatement statement = connection.prepareStatement(SqlQueries.PLAYER_LOCKS_GET.get("mbedwars_player_locks"))
                ) {
                    statement.setString(1, uuid.toString());
                    final ResultSet resultSet = statement.executeQuery();
                    // Reports a lock held by another server only when a lock row exists and its
                    // server_name differs from this manager's name; a row owned by this server, or
                    // no row at all, yields false.
                    if (resultSet.next()) {
                        final String lockOwner = resultSet.getString("server_name");
                        return !this.getServerName().equals(lockOwner);
                    }
                    return false;
                } catch (final Exception e) {
                    logSqlError(e);
                    // Any lookup failure reports the player as locked by another server rather
                    // than free.
                    return true;
                }
            }

            @Override
            protected void setLocked(final UUID uuid, final boolean lock) {
                try (final Connection connection = getConnection()) {
                    // Locking binds the UUID and this server's name; unlocking binds only the
                    // UUID. Failures are only logged, so the caller gets no signal that the lock
                    // state did not change.
                    if (lock) {
                        try (final PreparedStatement statement = connection.prepareStatement(SqlQueries.PLAYER_LOCKS_SET.get("mbedwars_player_locks"))) {
                            statement.setString(1, uuid.toString());
                            statement.setString(2, this.getServerName());
                            statement.execute();
                        }
                    } else {
                        try (final PreparedStatement statement = connection.prepareStatement(SqlQueries.PLAYER_LOCKS_UNSET.get("mbedwars_player_locks"))) {
                            statement.setString(1, uuid.toString());
                            statement.execute();
                        }
                    }
                } catch (final Exception e) {
                    logSqlError(e);
                }
            }
        };
    }

    void createTables() {
        runOnConnector(() -> {
            try (final Connection connection = getConnection()) {
                // Legacy stats schema is the default and is swapped for the modern one only when
                // the version checks below pass.
                SqlQueries statsQuery = SqlQueries.PLAYER_STATS_CREATE_LEGACY;

                final DatabaseMetaData metaData = connection.getMetaData();
                final String productName = metaData.getDatabaseProductName();
                final String productVersion = metaData.getDatabaseProductVersion();
                // MariaDB counts as detected if the product name is exactly MariaDB or the version
                // string mentions it.
                final boolean mariaDb = productName.equals("MariaDB") || productVersion.contains("MariaDB");
                if (mariaDb) {
                    // Major and minor come from the first two dot-separated parts: 10.5.12-MariaDB
                    // gives 10 and 5, which passes the 10.2 threshold and selects the modern
                    // schema, while 10.1.48 stays legacy. A version with no dot or a non-numeric
                    // part throws here, and the outer catch logs it and skips the rest of setup.
                    final String[] versionParts = productVersion.split("\\.");
                    final int majorVersion = Integer.parseInt(versionParts[0]);
                    final int minorVersion = Integer.parseInt(versionParts[1]);

                    if (majorVersion > 10 || (majorVersion == 10 && minorVersion >= 2)) {
                        statsQuery = SqlQueries.PLAYER_STATS_CREATE_MODERN;
                    }
                } else if (metaData.getDatabaseMajorVersion() >= 8) {
                    statsQuery = SqlQueries.PLAYER_STATS_CREATE_MODERN;
                }

                // Tables are created in order: properties, shared stats, the chosen stats schema,
                // achievements, then locks. The placeholders filled here point the properties and
                // stats queries at the usernames and properties tables.
                try (final Statement statement = connection.createStatement()) {
                    statement.execute(SqlQueries.PLAYER_PROPERTIES_CREATE.getQuery("mbedwars_player_properties", false)
                            .replace("{table_names}", "mbedwars_player_usernames"));
                    statement.execute(SqlQueries.PLAYER_STATS_CREATE_SHARED.getQuery("mbedwars_player_stats", false));
                    statement.execute(statsQuery.getQuery("mbedwars_player_stats", false)
                            .replace("{table_properties}", "mbedwars_player_properties")
                            .replace("{table_names}", "mbedwars_player_usernames"));
                    statement.execute(SqlQueries.PLAYER_ACHIEVEMENTS_CREATE.getQuery("mbedwars_player_achievements", false));
                    statement.execute(SqlQueries.PLAYER_LOCKS_CREATE.getQuery("mbedwars_player_locks", false));
                }

                try {
                    // the migration throws SQL errors without declaring them
                    if (false)
                        throw (SQLException) null;
                    ((SqlStorage) this.connector).getStatsDatabase().convertLegacyStats(connection);
                } catch (final SQLException e) {
                    // The unreachable throw above only lets the compiler accept a catch for the
                    // checked SQLException. A message containing doesn't exist is ignored, other
                    // SQL errors are logged, and setup continues either way; non-SQL exceptions
                    // reach the outer catch and end setup.
                    final String errorMessage = e.getMessage();
                    if (errorMessage == null || !errorMessage.contains("doesn't exist"))
                        logSqlError(e);
                }

                try {
                    // the migration throws SQL errors without declaring them
                    if (false)
                        throw (SQLException) null;
                    ((SqlStorage) this.connector).getAchievementsDatabase().convertLegacyAchievements(connection);
                } catch (final SQLException e) {
                    // Same filtering as the stats migration, so a doesn't exist error lets setup
                    // go on to the usernames check.
                    final String errorMessage = e.getMessage();
                    if (errorMessage == null || !errorMessage.contains("doesn't exist"))
                        logSqlError(e);
                }

                try (final Statement statement = connection.createStatement()) {
                    // NOT EXISTS yields 1 while the usernames table has no rows. So the username
                    // migration from the properties table runs only while that table is empty, and
                    // once it has been filled, later startups skip it.
                    final ResultSet migrationResponse = statement.executeQuery("SELECT NOT EXISTS(SELECT 1 FROM `mbedwars_player_usernames`)");

                    if (migrationResponse.next() && migrationResponse.getInt(1) == 1) {
                        statement.execute(SqlQueries.PLAYER_USERNAMES_MIGRATE.get("mbedwars_player_properties")
                                .replace("{table_names}", "mbedwars_player_usernames"));
                    }
                }

                try (final Statement statement = connection.createStatement()) {
                    statement.execute(SqlQueries.OPTIMIZE.getQuery(null, false)
                            .replace("{table_stats}", "mbedwars_player_stats"));
                }

                // Reached only when every earlier step succeeded; any exception jumps to the catch
                // and skips this call.
                this.evictConnection(connection);
            } catch (final Exception e) {
                logSqlError(e);
            }
        });
    }

    @Override
    public CloseableIterator<UUID> iterateUuids() {
        try {
            final Connection connection = getConnection();
            final Statement sqlQuery = connection.createStatement();
            final ResultSet resultSet = sqlQuery.executeQuery(SqlQueries.PLAYER_UUIDS_GET.get()
                    .replace("{table_stats}", "mbedwars_player_stats")
                    .replace("{table_properties}", "mbedwars_player_properties")
                    .replace("{table_achievements}", "mbedwars_player_achievements"));

            return new CloseableIterator<UUID>() {
                // Holds a UUID read ahead by hasNext until next() hands it out; null means nothing
                // is buffered.
                private UUID pendingUuid = null;
                private boolean closed = false;
                private boolean exhausted = false;

                @Override
                public boolean hasNext() {
                    if (this.closed)
                        throw new IllegalStateException("Iterator has been closed");
                    if (this.exhausted)
                        return false;
                    // While a UUID is buffered, repeated hasNext calls don't advance the result
                    // set.
                    if (this.pendingUuid != null)
                        return true;

                    try {
                        // A row whose value doesn't parse as a UUID is printed and skipped, so it
                        // doesn't end iteration: for rows a, bad, c the iterator yields a, then c.
                        while (resultSet.next()) {
                            try {
                                this.pendingUuid = UUID.fromString(resultSet.getString(1));
                                return true;
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Once the rows run out or a read fails, exhausted stays true and every
                        // later hasNext returns false without touching the database.
                        this.exhausted = true;
                        return false;
                    } catch (final Exception e) {
                        this.exhausted = true;
                        e.printStackTrace();
                        return false;
                    }
                }

                @Override
                public UUID next() {
                    if (this.closed)
                        throw new IllegalStateException("Iterator has been closed");
                    if (this.exhausted)
                        throw new NoSuchElementException();
                    // Calling next() without a prior hasNext fills the buffer itself; the buffer
                    // is then cleared so each UUID is returned once.
                    if (this.pendingUuid == null && !this.hasNext())
                        throw new NoSuchElementException();

                    final UUID result = this.pendingUuid;
                    this.pendingUuid = null;
                    return result;
                }

                @Override
                @SneakyThrows
                public void close() {
                    // Set first, so hasNext and next throw IllegalStateException afterwards even
                    // if closing the JDBC objects fails. SneakyThrows lets the wrapping
                    // IOException escape close() without being declared.
                    this.closed = true;

                    try {
                        connection.close();
                        sqlQuery.close();
                        resultSet.close();
                    } catch (final SQLException e) {
                        throw new IOException(e);
                    }
                }
            };
        } catch (final Exception e) {
            logSqlError(e);
            // If the query cannot be started, the failure is logged and an AlwaysClosed iterator
            // is returned instead of null.
            return new CloseableIterator.AlwaysClosed<>();
        }
    }

    @Override
    public void fetchCount(final Consumer<Integer> callback) {
        this.runOnConnector(() -> {
            // Stays 0 when the query fails or returns no row, and the finally block still delivers
            // it to a non-null callback.
            int result = 0;

            try (final Connection connection = getConnection();
                 final Statement statement = connection.createStatement()
            ) {
                final ResultSet response = statement.executeQuery(SqlQueries.PLAYER_UUIDS_COUNT.get()
                        .replace("{table_stats}", "mbedwars_player_stats")
                        .replace("{table_properties}", "mbedwars_player_properties")
                        .replace("{table_achievements}", "mbedwars_player_achievements"));
                if (response.next())
                    result = response.getInt(1);
            } catch (final Exception e) {
                logSqlError(e);
            } finally {
                if (callback != null)
                    callback.accept(result);
            }
        });
    }

    @Override
    public void fetchUuidByName(final String playerName, final Consumer<Optional<UUID>> callback) {
        this.runOnConnector(() -> {
            // Only the first matching row is used. No match, a stored value that isn't a valid
            // UUID, or any SQL error all reach the callback as an empty Optional.
            UUID result = null;

            try (final Connection connection = getConnection();
                 final PreparedStatement statement = connection.prepareStatement(SqlQueries.PLAYER_UUID_GET_BY_NAME.get("mbedwars_player_usernames"))
            ) {
                statement.setString(1, playerName);
                final ResultSet response = statement.executeQuery();

                if (response.next())
                    result = UUID.fromString(response.getString("uuid"));
            } catch (final Exception e) {
                logSqlError(e);
            } finally {
                if (callback != null)
                    callback.accept(result != null ? Optional.of(result) : Optional.empty());
            }
        });
    }

    @Override
    public void removePlayer(final UUID playerUUID) {
        this.runOnConnector(() -> {
            // Only releases the UUID through getUuidLoader on the connector; this method deletes
            // no table rows.
            this.getUuidLoader().release(playerUUID);
        });
    }

    @Override
    public void clearAll() {
        this.runOnConnector(() -> {
            try (final Connection connection = getConnection();
                 final PreparedStatement statement = connection.prepareStatement(SqlQueries.PLAYER_LOCKS_UNSET_ALL.get("mbedwars_player_locks"))
            ) {
                // The unset-all query receives the server name reported by getUuidLoader as its
                // only parameter.
                statement.setString(1, this.getUuidLoader().getServerName());
                statement.execute();
            } catch (final Exception e) {
                logSqlError(e);
            }
        });
    }

    @Override
    public void setServerName(final String serverName) {
        this.getUuidLoader().setServerName(serverName);
    }

    @Override
    public void purgePlayer(final UUID playerUUID, final boolean stats, final boolean achievements, final boolean properties, final @Nullable Consumer<Boolean> callback) {
        this.runOnConnector(() -> {
            boolean result = false;

            try (final Connection connection = getConnection()) {
                try {
                    // Auto-commit is off, so the chosen deletes commit or roll back together;
                    // choosing properties also deletes the player's usernames row.
                    connection.setAutoCommit(false);

                    // Each call prepares and runs the purge query against one table, bound to this
                    // player's UUID.
                    final ThrowingConsumer<String> update = purge -> {
                        try (final PreparedStatement statement = connection.prepareStatement(SqlQueries.PLAYER_PURGE.get(purge))) {
                            statement.setString(1, playerUUID.toString());
                            statement.executeUpdate();
                        }
                    };

                    if (stats)
                        update.accept("mbedwars_player_stats");
                    if (achievements)
                        update.accept("mbedwars_player_achievements");
                    if (properties) {
                        update.accept("mbedwars_player_properties");
                        update.accept("mbedwars_player_usernames");
                    }

                    connection.commit();
                    result = true;
                } catch (final Exception e) {
                    connection.rollback();
                    throw e;
                } finally {
                    // Auto-commit is restored before try-with-resources closes the connection,
                    // even after a rollback.
                    connection.setAutoCommit(true);
                }
            } catch (final Exception e) {
                logSqlError(e);
            } finally {
                // The callback gets true only after commit() returns. With all three flags false
                // nothing is deleted, but the commit still runs and reports true.
                if (callback != null)
                    callback.accept(result);
            }
        });
    }

    /**
     * With statSetIds given, the stats table is not wiped wholesale. Each named stat is purged in
     * one batch instead. An empty set sends an empty batch. The callback gets true only once the
     * commit has been reached.
     */
    @Override
    public void purgeAll(final boolean stats, final boolean achievements, final boolean properties, final @Nullable Set<String> statSetIds, final @Nullable Consumer<Boolean> callback) {
        this.runOnConnector(() -> {
            boolean result = false;

            try (final Connection connection = getConnection()) {
                try {
                    connection.setAutoCommit(false);

                    // Whole-table purges share one plain Statement inside the transaction; the
                    // stats table is wiped here only when statSetIds is null.
                    try (final Statement statement = connection.createStatement()) {
                        final ThrowingConsumer<String> update = table -> statement.execute(SqlQueries.PLAYER_ALL_PURGE.get(table));

                        if (stats && statSetIds == null)
                            update.accept("mbedwars_player_stats");
                        if (achievements)
                            update.accept("mbedwars_player_achievements");
                        if (properties) {
                            update.accept("mbedwars_player_properties");
                            update.accept("mbedwars_player_usernames");
                        }
                    }

                    // Runs after the Statement above is closed but inside the same transaction, so
                    // a failing batch also rolls back the table wipes done above.
                    if (stats && statSetIds != null) {
                        try (final PreparedStatement prepared = connection.prepareStatement(SqlQueries.PLAYER_PURGE_STAT_SET.get("mbedwars_player_stats"))) {
                            for (final String name : statSetIds) {
                                prepared.setString(1, name);
                                prepared.addBatch();
                            }
                            prepared.executeBatch();
                        }
                    }

                    connection.commit();
                    result = true;
                } catch (final Exception e) {
                    connection.rollback();
                    throw e;
                } finally {
                    connection.setAutoCommit(true);
                }
            } catch (final Exception e) {
                logSqlError(e);
            } finally {
                // As in purgePlayer, all-false flags still commit and report true. Any exception
                // rolls back, is rethrown to the outer catch for logging, and reports false.
                if (callback != null)
                    callback.accept(result);
            }
        });
    }
}
