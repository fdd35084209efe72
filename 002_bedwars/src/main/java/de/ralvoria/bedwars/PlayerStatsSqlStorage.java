/*
 * Stores and queries per-player numeric stats in the mbedwars_player_stats table. Loading by UUID
 * goes through checkLock, while loading by name runs async with lock mode false. Both paths turn
 * the result rows into one PlayerStatsData and add a bedwars:cache_rank entry. Saving flattens the
 * registered stat sets plus the raw entries into one key!value string per player. Leaderboard
 * queries join stats with the properties table and return paired stats and properties objects with
 * absolute ranks. convertLegacyStats moves rows from the old MBedwars_stats table into the new
 * format.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

class PlayerStatsSqlStorage extends AbstractSqlStorage implements StorageHandler.StatsStore {

    PlayerStatsSqlStorage(SqlDataStorage storage) {
        super(storage);
    }

    @Override
    public void loadStats(Either<UUID, String> playerUUIDOrPlayerName, DataLoadCallback<PlayerStatsData> callback) {
        // func serves both lookup paths; its Boolean is the lock mode, and !lockMode is passed to
        // PlayerStatsData as its third constructor argument.
        final Consumer<Boolean> func = lockMode -> {
            // The AtomicReference lets the nested result-handler lambda create the object that the
            // finally block later hands to the callback.
            final AtomicReference<PlayerStatsData> ref = new AtomicReference<>();

            try (Connection con = getConnection()) {
                final Consumer<ResultSet> resultHandler = rs -> {
                    try {
                        int cacheRank = 0;

                        while(rs.next()) {
                            // Only the first row creates the data object from its player_uuid and
                            // supplies the rank column; later rows just add keys.
                            if(ref.get() == null) {
                                ref.set(new PlayerStatsData(UUID.fromString(rs.getString("player_uuid")) , false, !lockMode));

                                cacheRank = rs.getInt("rank");
                            }

                            final double value = rs.getDouble("value");

                            // Whole numbers are stored as Long and fractional ones as Double: 12.0
                            // becomes 12L, while 3.5 stays 3.5.
                            ref.get().set(
                                    rs.getString("key"),
                                    (value % 1d) == 0d ? (Number) rs.getLong("value") : value,
                                    AttributeChangeCause.INITIALIZATION
                            );
                        }

                        // The rank entry is added only when at least one row matched; with no rows
                        // the callback receives null.
                        if(ref.get() != null)
                            ref.get().set(
                                    "bedwars:cache_rank",
                                    cacheRank,
                                    AttributeChangeCause.INITIALIZATION
                            );
                    } catch (Exception e) {
                        // Errors while reading rows are reported here and never reach the outer
                        // catch, so the callback still gets whatever was read so far.
                        handleError(e);
                    }
                };

                if(playerUUIDOrPlayerName.hasLeft()) {
                    try (PreparedStatement st = con.prepareStatement(SqlQuery.PLAYER_STATS_GET_BY_UUID.get("mbedwars_player_stats"))) {
                        st.setString(1, playerUUIDOrPlayerName.left().toString());
                        st.setString(2, Config2.ranking_sortation.getId());

                        resultHandler.accept(st.executeQuery());
                    }
                } else {
                    try (PreparedStatement st = con.prepareStatement(SqlQuery.PLAYER_STATS_GET_BY_NAME.get("mbedwars_player_stats"))) {
                        st.setString(1, playerUUIDOrPlayerName.right());
                        st.setString(2, Config2.ranking_sortation.getId());
                        st.setString(3, "bedwars:username");
                        st.setString(4, "bedwars:last_login");

                        resultHandler.accept(st.executeQuery());
                    }
                }
            } catch (final Exception e) {
                handleError(e);
                return;
            } finally {
                // Always invoked, also after a connection or statement error, in which case ref
                // may still be null.
                callback.onDataLoad(ref.get(), lockMode);
            }
        };

        // Only a UUID lookup can check the lock; a name lookup runs without it, with lock mode
        // false.
        if(playerUUIDOrPlayerName.hasLeft()) {
            checkLock(playerUUIDOrPlayerName.left(), func);
        } else // load by name
            runAsync(() -> func.accept(false));
    }

    @Override
    public void saveStats(PlayerStatsData stats, @Nullable Runnable callback) {
        runAsync(() -> {

            try (Connection con = getConnection()) {
                writePlayerStats(stats, con);
            } catch (final Exception e) {
                handleError(e);
                return;
            } finally {
                if(callback != null)
                    callback.run();
            }
        });
    }

    @Override
    public void saveAllStats(Collection<PlayerStatsData> allStats, @Nullable Runnable callback) {
        if(allStats.isEmpty()) {
            if(callback != null)
                callback.run();

            return;
        }

        runAsync(() -> {
            // Every storage type except MARIADB sends all stat updates as one JDBC batch; MARIADB
            // writes each player separately through writePlayerStats.
            final boolean batchProcessing = getStorageType() != StatsUuidIndex.MARIADB;

            try (Connection con = getConnection()) {
                if(batchProcessing) {
                    try (PreparedStatement st = con.prepareStatement(SqlQuery.PLAYER_STATS_UPDATE.get("mbedwars_player_stats"))) {
                        for(PlayerStatsData data: allStats) {
                            st.setString(1, data.getPlayerUUID().toString());
                            st.setString(2, serializeStats(data));
                            st.addBatch();
                        }

                        st.executeBatch();
                    }
                } else {
                    for(PlayerStatsData data: allStats)
                        writePlayerStats(data, con);
                }
            } catch (final Exception e) {
                handleError(e);
                return;
            } finally {
                if(callback != null)
                    callback.run();
            }
        });
    }

    void writePlayerStats(PlayerStatsData stats, Connection con) throws Exception {
        try (PreparedStatement st = con.prepareStatement(SqlQuery.PLAYER_STATS_UPDATE.get("mbedwars_player_stats"))) {
            st.setString(1, stats.getPlayerUUID().toString());
            st.setString(2, serializeStats(stats));
            st.execute();
        }
    }

    /**
     * Values of every registered stat set are computed first, and the object's own entries then
     * overwrite any with the same key. Keys in RANK_STAT_KEYS are removed, so cached ranks are not
     * written. Output is key!value pairs joined by commas in HashMap order, e.g. wins!3,ratio!2.5.
     */
    String serializeStats(PlayerStatsData stats) {
        final Map<String, Number> entries = new HashMap<>();

        Registries.statSets.getValues().stream().forEach(set -> entries.put(set.getId(), set.getValue(stats)));

        stats.entrySet()
                .forEach(entry -> {
                    entries.put(entry.getKey(), entry.getValue());
                });

        // remove rank entries
        entries.keySet().removeAll(PlayerStatsData.RANK_STAT_KEYS);

        return String.join(",", entries.entrySet().stream()
                .map(entry -> entry.getKey() + '!' + entry.getValue())
                .toArray(String[]::new));
    }


    @Override
    public void fetchLeaderboard(PlayerStatSet byStat, int offset, int max, Consumer<Map.Entry<PlayerStatsData, PlayerProperties>[]> callback) {
        runAsync(() -> {
            // Asking for zero entries answers with an empty array without touching the database.
            if(max == 0) {
                callback.accept(new Map.Entry[0]);
                return;
            }

            // Slots fill in row order; when fewer than max players come back, the remaining slots
            // stay null.
            final Map.Entry<PlayerStatsData, PlayerProperties>[] array = new Map.Entry[max];

            try (Connection con = getConnection()) {
                // {min} and {max} get absolute row bounds: offset 10 with max 5 gives 10 and 15.
                try (PreparedStatement st = con.prepareStatement(SqlQuery.PLAYER_STATS_FETCH_LEADERBOARD.get("mbedwars_player_stats")
                        .replace("{table_properties}", "mbedwars_player_properties")
                        .replace("{min}", String.valueOf(offset))
                        .replace("{max}", String.valueOf(offset + max)))) {
                    // The stat id is bound to both parameters the query text uses.
                    st.setString(1, byStat.getId());
                    st.setString(2, byStat.getId());

                    final ResultSet rs = st.executeQuery();
                    int currentIndex = -1;
                    UUID currentUUID = null;

                    while(rs.next()) {
                        final UUID uuid = UUID.fromString(rs.getString("player_uuid"));
                        final String key = rs.getString("key");

                        // The source column tells a stats row apart from a properties row of the
                        // same player.
                        if(rs.getString("source").equals("stats")) { // stats
                            final BigDecimal value = rs.getBigDecimal("value");

                            // A change of UUID starts the next slot, so each player's stats rows
                            // must arrive together; once max players are filled, the loop stops.
                            if(!uuid.equals(currentUUID)) {
                                // next player
                                if(++currentIndex >= max)
                                    break;

                                // The stored rank is the absolute position: slot 0 with offset 10
                                // gets rank 11.
                                currentUUID = uuid;

                                // create objects
                                array[currentIndex] = new AbstractMap.SimpleEntry<>(
                                        new PlayerStatsData(uuid, false, !isInstantSyncActive()),
                                        new PlayerProperties(uuid, !isInstantSyncActive())
                                );

                                // add rank
                                array[currentIndex].getKey().set(
                                        "bedwars:cache_rank",
                                        currentIndex + offset + 1,
                                        AttributeChangeCause.INITIALIZATION
                                );
                            }

                            // The BigDecimal is stored as Long when it is whole and as Double
                            // otherwise, the same rule loadStats uses.
                            array[currentIndex].getKey().set(
                                    key,
                                    (value.doubleValue() % 1d) == 0d ? (Number) value.longValue() : value.doubleValue(),
                                    AttributeChangeCause.INITIALIZATION
                            );
                        } else { // properties
                            final String value = rs.getString("value");

                            // Properties rows that validateEntry rejects are skipped, as in the
                            // properties store.
                            if(PlayerProperties.validateEntry(key, value) != null)
                                continue;

                            // find correct properties object
                            for(Map.Entry<PlayerStatsData, PlayerProperties> entry: array) {
                                // A properties row is attached by scanning the slots for the
                                // matching UUID, so it is kept only if its player already has a
                                // slot.
                                final PlayerProperties properties = entry.getValue();

                                if(properties.getPlayerUUID().equals(uuid)) {
                                    properties.set(key, value, AttributeChangeCause.INITIALIZATION);
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (final Exception e) {
                handleError(e);
                return;
            } finally {
                // The callback always receives the array, partly filled if an error stopped the
                // read.
                callback.accept(array);
            }
        });
    }

    @Override
    public void fetchLeaderboardPosition(UUID playerUUId, PlayerStatSet byStat, Consumer<Integer> callback) {
        runAsync(() -> {
            // -1 is passed on if the query throws; -2 marks a player with no stats row.
            int rank = -1;

            try (Connection con = getConnection()) {

                try (PreparedStatement st = con.prepareStatement(SqlQuery.PLAYER_STATS_FETCH_LEADERBOARD_POSITION.get("mbedwars_player_stats"))) {
                    st.setString(1, byStat.getId());
                    st.setString(2, playerUUId.toString());

                    final ResultSet rs = st.executeQuery();

                    if(rs.next())
                        rank = rs.getInt("rank");
                    else
                        rank = -2; // player has no stats, fetch from total player amount
                }
            } catch (final Exception e) {
                handleError(e);
                return;
            } finally {
                // A player without stats is ranked after everyone: the countPlayers result plus
                // one, so 50 counted players give rank 51.
                if(rank != -2)
                    callback.accept(rank);
                else {
                    connector.getIndexingStorage()
                            .countPlayers(amount -> callback.accept(amount + 1));
                }
            }
        });
    }

    /**
     * Copies every row of the legacy MBedwars_stats table into the new stats format on the given
     * connection. It adds the legacy player name as bedwars:username where the properties lack
     * one. It drops the legacy table only after the loop has finished.
     */
    @Deprecated
    void convertLegacyStats(Connection con) throws Exception {
        try (Statement st = con.createStatement()) {
            int convertedStats = 0,
                speedometerEntriesSinceLastLog = 0;

            // get total entries of the old table
            int totalStats = 0;

            // The total row count is needed only for the progress and ETA log.
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM MBedwars_stats")) {
                rs.next();

                totalStats = rs.getInt(1);
            }

            try (ResultSet rs = st.executeQuery("SELECT * FROM MBedwars_stats")) {
                long lastSpeedometerUpdate = System.currentTimeMillis();

                Logger.notice("Converting stats to the new format.\nDo NOT stop the server!");

                while(rs.next()) {
                    // print speed-o-meter if needed
                    if(System.currentTimeMillis() - lastSpeedometerUpdate >= (2 * 1000)) {
                        // The log fires about every 2 seconds, so the rate per second is the
                        // entries since the last log divided by 2. For example, 1000 remaining
                        // with 200 recent entries gives 100 per second and an ETA of 10 s.
                        final int totalTime = (int) Math.ceil((totalStats - convertedStats) / (speedometerEntriesSinceLastLog / 2d));

                        Logger.info("Converted " + convertedStats + '/' + totalStats + " stats... ETA: " + totalTime + "s");

                        lastSpeedometerUpdate = System.currentTimeMillis();
                        speedometerEntriesSinceLastLog = 0;
                    }

                    // load MBedwars_stats data
                    final UUID uuid = UUID.fromString(rs.getString("UUID"));
                    final String playerName = rs.getString("Playername");
                    final int wins = rs.getInt("Wins");
                    final int kills = rs.getInt("Kills");
                    final int loses = rs.getInt("Loses");
                    final int deaths = rs.getInt("Deaths");
                    final int bedsDestroyed = rs.getInt("BedsDestroyed");
                    final long playTime = rs.getLong("PlayTime");
                    final int roundsPlayed = rs.getInt("RoundsPlayed");

                    // write data into new table
                    final PlayerStatsData data = new PlayerStatsData(uuid, false, false);

                    DefaultPlayerStatSet.WINS.setValue(data, wins);
                    DefaultPlayerStatSet.KILLS.setValue(data, kills);
                    DefaultPlayerStatSet.LOSES.setValue(data, loses);
                    DefaultPlayerStatSet.DEATHS.setValue(data, deaths);
                    DefaultPlayerStatSet.BEDS_DESTROYED.setValue(data, bedsDestroyed);
                    DefaultPlayerStatSet.PLAY_TIME.setValue(data, playTime);
                    DefaultPlayerStatSet.ROUNDS_PLAYED.setValue(data, roundsPlayed);

                    // Written through the same update statement as normal saves, so it uses the
                    // new serialized format.
                    writePlayerStats(data, con);

                    // add player name to new storage
                    final PlayerProperties properties = connector.getPropertiesStorage().readPlayerProperties(uuid, con, false);

                    // An existing username is kept; only a missing one is filled from the legacy
                    // Playername column.
                    if(!properties.get("bedwars:username").isPresent()) {
                        properties.set("bedwars:username", playerName, AttributeChangeCause.INITIALIZATION);

                        connector.getPropertiesStorage().writePlayerProperties(properties, con);
                    }

                    // update speedometer
                    ++convertedStats;
                    ++speedometerEntriesSinceLastLog;
                }
            }

            // delete old table
            st.execute("DROP TABLE MBedwars_stats");

            // statement: done
            Logger.info("Converted stats of " + convertedStats + " players to the new format");
        }
    }
}
