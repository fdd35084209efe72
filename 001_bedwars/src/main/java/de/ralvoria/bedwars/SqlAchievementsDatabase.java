/*
 * Loads and saves each player's achievement earn dates in SQL, using the connection, per-player
 * lock, retry and logging helpers of SqlDatabaseBase. loadProfile runs behind the per-player lock
 * and reads one row per earned achievement into the map of a PlayerAchievements. It always hands
 * that object to the callback, with a flag that is true when the query failed or the lock flag was
 * false. The save paths turn the whole earn-date map into one comma-joined string and write it
 * with the update query. They send one statement per profile, or one JDBC batch when the connector
 * supports batching. convertLegacyAchievements copies rows from an older table into the
 * achievements table and then drops the older table.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.achievements.Achievement;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.UUID;

class SqlAchievementsDatabase extends SqlDatabaseBase implements StorageHandlers.AchievementsHandler {

    SqlAchievementsDatabase(SqlStorage sql) {
        super(sql);
    }

    @Override
    public void loadProfile(UUID playerUUID, DataLoadCallback<PlayerAchievements> callback) {
        // The flag is true for an online player; for an offline player it is whatever
        // isInstantSyncActive returns.
        runWithPlayerLock(playerUUID, playerOnline -> {
            // loaded starts equal to the flag, so a false flag already marks the result as not
            // loaded even when the query succeeds.
            boolean loaded = playerOnline;
            PlayerAchievements result = new PlayerAchievements(playerUUID, !playerOnline);

            try (final Connection conn = getConnection()) {
                try (final PreparedStatement ps = conn.prepareStatement(SqlQueries.PLAYER_ACHIEVEMENTS_GET.get(ACHIEVEMENTS_TABLE))) {

                    ps.setString(1, playerUUID.toString());

                    try (final ResultSet res = ps.executeQuery()) {
                        while (res.next()) {
                            final String id = res.getString("id");

                            // Timestamps become UTC offset date-times keyed by achievement id; a
                            // repeated id keeps the last row read.
                            result.getEarnDates().put(id, res.getTimestamp("earn_date").toInstant().atOffset(ZoneOffset.UTC));
                        }
                    }
                }

                // Reached only when every row was read without an exception.
                result.setDirty(false);
            } catch (Exception e) {
                logSqlError(e);
                loaded = false;
            } finally {
                // Runs on success and on failure, so the caller always gets a result, possibly
                // empty or partly filled. The flag is true if the query threw or the lock flag was
                // false; for example, an online player whose query throws gets true.
                callback.onDataLoad(result, !loaded || !playerOnline);
            }
        });
    }

    @Override
    public void saveProfile(PlayerAchievements achievements, @Nullable Runnable callback) {
        runOnConnector(() -> {
            try (final Connection conn = getConnection()) {
                // runWithRetry repeats the write only for stored-procedure "does not
                // exist"/"already exists" errors; other errors land in the catch below.
                runWithRetry(() -> saveAchievement(achievements, conn));
            } catch (Exception e) {
                logSqlError(e);
            } finally {
                // The callback runs even when the save failed, so callers cannot read success from
                // it.
                if (callback != null)
                    callback.run();
            }
        });
    }

    @Override
    public void saveProfileBatch(Collection<PlayerAchievements> profiles, @Nullable Runnable callback) {
        // An empty collection calls back at once on the calling thread, without opening a
        // connection or touching the connector.
        if (profiles.isEmpty()) {
            if (callback != null)
                callback.run();

            return;
        }

        runOnConnector(() -> {
            try (final Connection conn = getConnection()) {
                runWithRetry(() -> {
                    // With batching, one prepared statement collects a row per profile and sends
                    // them together. Otherwise each profile gets its own statement on the same
                    // connection. A retry repeats the whole loop.
                    if (isBatchingEnabled()) {
                        try (final PreparedStatement ps = conn.prepareStatement(SqlQueries.PLAYER_ACHIEVEMENTS_UPDATE.get(ACHIEVEMENTS_TABLE))) {
                            for (PlayerAchievements data : profiles) {
                                ps.setString(1, data.getPlayerUUID().toString());
                                ps.setString(2, serializeAchievements(data));
                                ps.addBatch();
                            }

                            ps.executeBatch();
                        }
                    } else {
                        for (PlayerAchievements data : profiles)
                            saveAchievement(data, conn);
                    }
                });

            } catch (Exception e) {
                logSqlError(e);
            } finally {
                if (callback != null)
                    callback.run();
            }
        });
    }

    @SneakyThrows
    void saveAchievement(PlayerAchievements data, Connection conn) {
        // Parameter 1 is the player UUID and parameter 2 is the serialized earn-date string.
        try (final PreparedStatement ps = conn.prepareStatement(SqlQueries.PLAYER_ACHIEVEMENTS_UPDATE.get(ACHIEVEMENTS_TABLE))) {
            ps.setString(1, data.getPlayerUUID().toString());
            ps.setString(2, serializeAchievements(data));
            ps.execute();
        }
    }

    /**
     * Each entry becomes id, "!", and an ISO date-time truncated to whole seconds and shifted to
     * UTC. Entries are joined with commas in the map's iteration order, and an empty map yields an
     * empty string.
     */
    String serializeAchievements(PlayerAchievements data) {
        return String.join(",", data.getEarnDates().entrySet().stream()
                .map(e -> e.getKey() + "!" + DateTimeFormatter.ISO_DATE_TIME.format(e.getValue().truncatedTo(ChronoUnit.SECONDS).atZoneSameInstant(ZoneOffset.UTC)))
                .toArray(String[]::new));
    }

    @Deprecated
    @SneakyThrows
    void convertLegacyAchievements(Connection conn) {
        try (final Statement stmt = conn.createStatement()) {
            // count entries
            int total = 0;

            // The total is read before the next query because running another query on the same
            // Statement closes this ResultSet under JDBC.
            final ResultSet resTotal = stmt.executeQuery("SELECT COUNT(*) FROM MBedwars_achievements");

            resTotal.next();
            total = resTotal.getInt(1);

            // convert
            final ResultSet res = stmt.executeQuery("SELECT * FROM MBedwars_achievements");

            int converted = 0;
            int recentlyConverted = 0;
            long lastProgressLog = System.currentTimeMillis();

            Logger.warn("Converting achievements to the new format.\nDo NOT stop the server!");

            while (res.next()) {
                // Progress is logged at most once every 2 seconds while rows are read.
                if (System.currentTimeMillis() - lastProgressLog >= 2000L) {
                    lastProgressLog = System.currentTimeMillis();

                    // Rate uses the rows converted in the last 2-second window, so recentlyConverted/2 is
                    // rows per second; 100 rows remaining at 10 per second gives an ETA of 10s.
                    int eta = (int) Math.ceil((total - converted) / (recentlyConverted / 2D));
                    Logger.info("Converted " + converted + "/" + total + " achievements... ETA: " + eta + "s");

                    recentlyConverted = 0;
                }

                final UUID player = UUID.fromString(res.getString("UUID"));
                // Identifiers for which fromId returns null are skipped and not counted.
                final Achievement ach = Achievement.fromId(res.getString("Identifier"));

                if (ach != null) {
                    // The INSERT ... SELECT adds the (player, id) pair only when NOT EXISTS finds
                    // no such pair, so rerunning the conversion does not duplicate rows.
                    // Parameters 1–2 are the inserted values and 3–4 the same values for the
                    // check.
                    try (final PreparedStatement ps = conn.prepareStatement("INSERT INTO `" + ACHIEVEMENTS_TABLE + "`(player_uuid, id)" +
                            "SELECT * FROM (SELECT ?, ?) AS tmp " +
                            "WHERE NOT EXISTS (SELECT `player_uuid` FROM `" + ACHIEVEMENTS_TABLE + "` WHERE `player_uuid` = ? AND `id` = ?) LIMIT 1")) {

                        ps.setString(1, player.toString());
                        ps.setString(2, ach.getModern().getId());
                        ps.setString(3, player.toString());
                        ps.setString(4, ach.getModern().getId());
                        ps.execute();

                        // converted counts rows handed to the insert, whether or not the NOT
                        // EXISTS check let a row through.
                        converted++;
                        recentlyConverted++;
                    }
                }
            }

            // drop the legacy table
            stmt.execute("DROP TABLE MBedwars_achievements");

            Logger.info("Converted achievements of "+ converted + " players to the new format");
        }
    }
}
