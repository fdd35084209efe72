package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CloseableIterator;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

class SqliteStatsDatabase {

    private static final String PLAYER_STATS_TABLE = "player_stats_entries";
    private static final String PLAYER_INFO_TABLE = "player_info";
    private static final String INDEXED_SETS_TABLE = "indexed_sets";

    private final FileStorage statsManager;
    private final File dataFile;
    /**
     * Monitor guarding every use of the connection. Nested calls, such as indexAllStats inside
     * fetchLeaderboard or saveStats inside indexAllStats, re-enter it, since Java monitors are
     * reentrant.
     */
    private final Object lock = new Object();
    /**
     * A null connection means closed; isOpen and every early return depend on this.
     */
    private Connection connection;
    /**
     * In-memory copy of the indexed-sets table. When it is empty, or lacks a requested id, the
     * next leaderboard or rank query triggers a full reindex.
     */
    private final Set<String> indexedStatSets = new HashSet<>();

    SqliteStatsDatabase(FileStorage statsManager, File file) {
        this.statsManager = statsManager;
        this.dataFile = file;
    }

    /**
     * Passing true allows one recovery from a corrupted file.
     */
    void open() {
        connect(true);
    }

    @SneakyThrows
    void connect(final boolean retry) {
        if (isOpen())
            return;

        try {
            // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL.
            Class.forName("org.sqlite.JDBC");

            this.connection = DriverManager.getConnection("jdbc:sqlite:" + this.dataFile.getAbsolutePath());

            try (final Statement s = this.connection.createStatement()) {
                // Keeps temporary data and the rollback journal in memory and syncs to disk less
                // often, which favours write speed over durability after a crash.
                s.executeUpdate("PRAGMA temp_store = MEMORY");
                s.executeUpdate("PRAGMA journal_mode = MEMORY");
                s.executeUpdate("PRAGMA synchronous = NORMAL");

                // The creation script uses placeholders that are swapped for the three table
                // names.
                s.executeUpdate(SqlQueries.SQLITE_INDEXING_CREATE.get()
                        .replace("{table_player_stats}", PLAYER_STATS_TABLE)
                        .replace("{table_sets}", INDEXED_SETS_TABLE)
                        .replace("{table_player_info}", PLAYER_INFO_TABLE));

                // load indexed stat sets
                final ResultSet res = s.executeQuery("SELECT * FROM " + INDEXED_SETS_TABLE);

                while (res.next())
                    this.indexedStatSets.add(res.getString(1));
            }
        } catch (Exception e) {
            // Only a "malformed" error on the first attempt leads to a rebuild. The file is closed
            // and deleted, and connect(false) is called. A second failure then becomes an
            // IOException instead of looping.
            if (retry && e.getMessage() != null && e.getMessage().contains("malformed")) {
                close();

                if (this.dataFile.exists() && !this.dataFile.delete())
                    throw new IOException(this.dataFile.getName() + " is corrupted. We tried to regenerate it, however failed to delete the old one.Possibly invalid permissions? Is another program accessing it?");

                connect(false);
                return;
            } else
                throw new IOException(e);
        }
    }

    /**
     * A failing close is only printed; the connection is still set to null, so isOpen reports
     * false afterwards.
     */
    void close() {
        if (!isOpen())
            return;

        synchronized (this.lock) {
            try {
                this.connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            this.connection = null;
        }
    }

    boolean isOpen() {
        return this.connection != null;
    }

    // indexes the stats of all stored players
    @SneakyThrows
    private void indexAllStats(final String indexingMsg) {
        if (!isOpen())
            return;

        // The UUID iterator comes from the migrator and is closed in the finally block below, even
        // when indexing fails.
        final CloseableIterator<UUID> it = this.statsManager.getMigrator().iterateUuids();
        boolean first = true;
        int players = 0;

        synchronized (this.lock) {
            try {
                // delete prev. index
                try (final Statement s = this.connection.createStatement()) {
                    // Only the list of indexed sets is cleared here. Each player's stat rows are
                    // replaced by saveStats, so rows of players who no longer have files stay.
                    s.executeUpdate("DELETE FROM " + INDEXED_SETS_TABLE);
                }

                // index
                while (it.hasNext()) {
                    final UUID uuid = it.next();
                    final File fileCache = FileStoreBase.getStatsFile(uuid, false);
                    final File fileData = FileStoreBase.getPropertiesFile(uuid, false);

                    // UUIDs with neither a stats file nor a properties file are skipped and not
                    // counted.
                    if (!fileCache.exists() && !fileData.exists())
                        continue;

                    // The banner is logged only once and only if at least one player has data.
                    // Otherwise first stays true and the closing summary is suppressed.
                    if (first) {
                        first = false;
                        this.statsManager.getLogger().info("============= Important, do not stop your Server!");
                        this.statsManager.getLogger().info(indexingMsg);
                        this.statsManager.getLogger().info("This might cause a long delay until stats, shops etc. get loaded. It is recommended to wait until it has finished.");
                    }

                    players++;

                    // A failure for one player is printed and skipped, so a single bad file does
                    // not stop indexing.
                    try {
                        if (fileCache.exists()) {
                            final PlayerStats2 stats = this.statsManager.getCacheStore().readPlayerCache(fileCache, uuid);

                            saveStats(stats);
                        }

                        if (fileData.exists()) {
                            final LeaderboardEntry info = this.statsManager.getDataStore().readPlayerData(fileData, uuid);

                            saveInfo(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // parse indexed stat sets
                this.indexedStatSets.clear();

                // Every registered stat set except RANK counts as indexed; saveStats skips RANK
                // the same way.
                for (PlayerStatSet statSet : Registries.statSets.getValues()) {
                    if (statSet == DefaultPlayerStatSet.RANK)
                        continue;

                    this.indexedStatSets.add(statSet.getId());
                }

                // save
                try (final PreparedStatement ps = this.connection.prepareStatement("INSERT INTO " + INDEXED_SETS_TABLE + " VALUES (?)")) {
                    // Stored so that the next connect reloads the list without reindexing.
                    for (final String id : this.indexedStatSets) {
                        ps.setString(1, id);
                        ps.addBatch();
                    }

                    ps.executeBatch();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                it.close();
            }
        }

        // announce
        if (!first)
            this.statsManager.getLogger().info("Indexed " + players + " players and " + this.indexedStatSets.size() + " stat sets");
    }

    /**
     * Replaces a player's stat rows: the old rows are deleted, then one row is inserted per
     * non-RANK stat set whose value is non-zero. Both steps run under the lock, so no other query
     * sees the gap between them.
     */
    @SneakyThrows
    void saveStats(final PlayerStats2 info) {
        if (!isOpen())
            return;

        try {
            synchronized (this.lock) {
                // delete old
                deleteStats(info.getPlayerUUID());

                // insert new
                try (final PreparedStatement ps = this.connection.prepareStatement("INSERT INTO " + PLAYER_STATS_TABLE + " VALUES (?, ?, ?)")) {
                    for (final PlayerStatSet set : Registries.statSets.getValues()) {
                        if (set == DefaultPlayerStatSet.RANK)
                            continue;

                        final Number n = set.getValue(info);

                        // Zero values are not stored, so a missing row stands for zero. A set with
                        // value 5 gets a row; a set with value 0 gets none.
                        if (n.doubleValue() == 0)
                            continue;

                        ps.setString(1, info.getPlayerUUID().toString());
                        ps.setString(2, set.getId());
                        ps.setDouble(3, n.doubleValue());
                        ps.addBatch();
                    }

                    ps.executeBatch();
                }
            }
        } catch (SQLException e) {
            // Wrapped as IOException and rethrown unchecked through @SneakyThrows.
            throw new IOException(e);
        }
    }

    @SneakyThrows
    void saveInfo(final LeaderboardEntry info) {
        if (!isOpen())
            return;

        try {
            synchronized (this.lock) {
                // A missing username is stored as SQL NULL, so such a player can never match
                // getUuidByUsername.
                final Optional<String> name = info.get("bedwars:username");

                // REPLACE INTO overwrites any existing row that collides on the table's unique key
                // instead of failing.
                try (final PreparedStatement ps = this.connection.prepareStatement("REPLACE INTO " + PLAYER_INFO_TABLE + " VALUES (?, ?)")) {
                    ps.setString(1, info.getPlayerUUID().toString());

                    if (name.isPresent())
                        ps.setString(2, name.get());
                    else
                        ps.setNull(2, Types.VARCHAR);

                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @SneakyThrows
    void deleteStats(final UUID playerUUID) {
        if (!isOpen())
            return;

        try {
            synchronized (this.lock) {
                try (final PreparedStatement ps = this.connection.prepareStatement("DELETE FROM " + PLAYER_STATS_TABLE + " WHERE player_uuid = ?")) {
                    ps.setString(1, playerUUID.toString());
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @SneakyThrows
    void deleteInfo(final UUID playerUUID) {
        if (!isOpen())
            return;

        try {
            synchronized (this.lock) {
                try (final PreparedStatement ps = this.connection.prepareStatement("DELETE FROM " + PLAYER_INFO_TABLE + " WHERE player_uuid = ?")) {
                    ps.setString(1, playerUUID.toString());
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @SneakyThrows
    void clearAll() {
        if (!isOpen())
            return;

        synchronized (this.lock) {
            try (final Statement s = this.connection.createStatement()) {
                s.executeUpdate("DELETE FROM " + INDEXED_SETS_TABLE);
                s.executeUpdate("DELETE FROM " + PLAYER_STATS_TABLE);
                this.indexedStatSets.clear();
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    @SneakyThrows
    void deleteStatSets(Set<String> ids) {
        if (!isOpen())
            return;

        synchronized (this.lock) {
            try (final PreparedStatement psSets = this.connection.prepareStatement("DELETE FROM " + INDEXED_SETS_TABLE + " WHERE `key` = ?");
                 final PreparedStatement psStats = this.connection.prepareStatement("DELETE FROM " + PLAYER_STATS_TABLE + " WHERE `key` = ?")) {
                for (final String id : ids) {
                    psSets.setString(1, id);
                    psSets.executeUpdate();
                    psStats.setString(1, id);
                    psStats.executeUpdate();
                }
                this.indexedStatSets.removeAll(ids);

            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    @SneakyThrows
    void clearInfo() {
        if (!isOpen())
            return;

        synchronized (this.lock) {
            try (final Statement s = this.connection.createStatement()) {
                s.executeUpdate("DELETE FROM " + PLAYER_INFO_TABLE);
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    @SneakyThrows
    UUID[] fetchLeaderboard(final String statSetId, final int offset, final int perPage) {
        if (!isOpen())
            return new UUID[perPage];

        synchronized (this.lock) {
            if (this.indexedStatSets.isEmpty()) // index stat sets first
                indexAllStats("Indexing all player stats...");
            else if (!this.indexedStatSets.contains(statSetId)) // index missing stat set
                indexAllStats("Indexing all player stats due to missing stat set " + statSetId + "...");

            // fetch leaderboard
            final UUID[] uuids = new UUID[perPage];

            try (final PreparedStatement ps = this.connection.prepareStatement(
                    SqlQueries.SQLITE_INDEXING_FETCH_LEADERBOARD.get(PLAYER_STATS_TABLE)
                            .replace("{min}", String.valueOf(offset))
                            .replace("{max}", String.valueOf(offset + perPage)))) {

                ps.setString(1, statSetId);
                ps.setString(2, statSetId);

                final ResultSet res = ps.executeQuery();

                // Stops at perPage entries or at the end of the results, whichever comes first.
                for (int i = 0; i < perPage; i++) {
                    if (!res.next())
                        break;

                    uuids[i] = UUID.fromString(res.getString(1));
                }
            } catch (SQLException e) {
                throw new IOException(e);
            }

            return uuids;
        }
    }

    @SneakyThrows
    int getRank(final UUID uuid, final String statSetId) {
        if (!isOpen())
            return -1;

        synchronized (this.lock) {
            if (this.indexedStatSets.isEmpty()) { // index stat sets first
                indexAllStats("Indexing all player stats...");
            } else if (!this.indexedStatSets.contains(statSetId)) { // index missing stat set
                indexAllStats("Indexing all player stats due to missing stat set " + statSetId + "...");
            }

            // fetch rank
            try (final PreparedStatement ps = this.connection.prepareStatement(
                    SqlQueries.SQLITE_INDEXING_FETCH_RANK.get(PLAYER_STATS_TABLE))) {

                ps.setString(1, statSetId);
                ps.setString(2, statSetId);
                ps.setString(3, statSetId);
                ps.setString(4, uuid.toString());

                final ResultSet res = ps.executeQuery();

                if (res.next())
                    return res.getInt(1);
                else
                    return countPlayers() + 1;

            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    @Nullable
    @SneakyThrows
    UUID getUuidByUsername(final String username) {
        if (!isOpen())
            return null;

        synchronized (this.lock) {
            try (final PreparedStatement ps = this.connection.prepareStatement("SELECT * FROM " + PLAYER_INFO_TABLE + " WHERE username = ?")) {
                ps.setString(1, username);

                final ResultSet res = ps.executeQuery();

                if (!res.next())
                    return null;

                final UUID uuid = UUID.fromString(res.getString("player_uuid"));

                if (res.next())
                    return null; // returned not just one

                return uuid;
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    @SneakyThrows
    int countPlayers() {
        if (!isOpen())
            return 0;

        synchronized (this.lock) {
            try (final PreparedStatement ps = this.connection.prepareStatement("SELECT COUNT(*) FROM " + PLAYER_INFO_TABLE)) {
                final ResultSet res = ps.executeQuery();

                if (res.next())
                    return res.getInt(1);

                return 0;
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }
}
