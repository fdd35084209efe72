/*
 * Keeps each player's stats, achievements and properties in three SQL tables reached through a
 * HikariCP connection pool, as the SQL kind of PlayerDataStorage. initialize checks that a
 * connection can be opened, then creates the tables and migrates the legacy MBedwars_stats and
 * MBedwars_achievements tables in the background. Every load and save runs through runAsync,
 * borrows a pooled connection, and hands its result to the callback in a finally block, so callers
 * hear back even after an SQL error. Each save writes one serialized string per player, made of
 * "key!value" pairs joined by commas. The private readProperties, writeProperties and writeStats
 * helpers take an already open connection, so the stats migration can reuse a single connection
 * for every row.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.achievements.Achievement;
import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.playerdata.PlayerAchievements;
import de.ralvoria.bedwars.game.playerdata.PlayerData;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.com.zaxxer.hikari.HikariConfig;
import de.ralvoria.bedwars.libraries.com.zaxxer.hikari.HikariDataSource;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.Either;
import de.ralvoria.bedwars.util.SQLType;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

public class SqlPlayerDatabase extends PlayerDataStorage {

    /**
     * These names are passed into each SqlStatement template through get. The properties table
     * name is also put in for the {table_properties} placeholder of the stats creation and
     * leaderboard queries.
     */
    final private static String statsTable = "mbedwars_player_stats";
    final private static String achievementsTable = "mbedwars_player_achievements";
    final private static String propertiesTable = "mbedwars_player_properties";

    /**
     * Built once in the constructor from the given config and closed only by shutdown. Every
     * operation borrows its connections from this pool.
     */
    final private HikariDataSource dataSource;
    /**
     * Only consulted in initialize, to pick the MySQL 8 variant of the stats table creation.
     */
    final private SQLType sqlType;

    public SqlPlayerDatabase(HikariConfig hikariConfig, SQLType sqlType){
        super(StorageType.SQL);

        dataSource = new HikariDataSource(hikariConfig);
        this.sqlType = sqlType;
    }

    /**
     * Returns false only when no first connection can be opened. A true result does not mean the
     * tables exist yet, since creation and migration run later on the async task and their errors
     * are only printed.
     */
    @Override
    public boolean initialize(){
        // test database connection
        try{
            // Opening and closing at once proves the pool can reach the database before any
            // background work is queued.
            dataSource.getConnection().close();
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

        // table creation in background
        runAsync(() -> {
            try(Connection connection = dataSource.getConnection()){
                SqlStatement sql = SqlStatement.PLAYER_STATS_CREATE;

                // Only a MySQL server with major version 8 or higher gets the MYSQL8 statement.
                // Every other SQL type and older MySQL servers use the default one.
                if(sqlType == SQLType.MySQL && connection.getMetaData().getDatabaseMajorVersion() >= 8)
                    sql = SqlStatement.PLAYER_STATS_CREATE_MYSQL8;

                // create regular tables
                try(Statement statement = connection.createStatement()){
                    // The stats table must be created before either migration runs, because both
                    // write into the new tables.
                    statement.execute(sql.get(statsTable).replace("{table_properties}", propertiesTable));
                    statement.execute(SqlStatement.PLAYER_ACHIEVEMENTS_CREATE.get(achievementsTable));
                    statement.execute(SqlStatement.PLAYER_PROPERTIES_CREATE.get(propertiesTable));
                }

                // convert old tables
                try(Statement statement = connection.createStatement()){
                    try{
                        // An SQLException whose message contains "doesn't exist" means there is no
                        // legacy table, so nothing needs migrating and it is ignored. Any other
                        // SQLException is printed. Non-SQL exceptions from the stats conversion
                        // fall through to the outer catch, which skips the achievements
                        // conversion.
                        convertLegacyStats(connection);
                    }catch(SQLException e){
                        // table doesn't exist
                        if(e.getMessage() != null && e.getMessage().contains("doesn't exist"))
                            ;
                        else
                            e.printStackTrace();
                    }
                }

                // Achievements are converted only after the stats step has finished or failed with
                // an SQLException.
                try{
                    try(Statement statement = connection.createStatement()){
                        try{
                            convertLegacyAchievements(connection);
                        }catch(SQLException e){
                            // table doesn't exist
                            if(e.getMessage() != null && e.getMessage().contains("doesn't exist"))
                                ;
                            else
                                e.printStackTrace();
                        }
                    }
                }catch(SQLException e){
                    e.printStackTrace();
                }

                // Removes this connection from the pool instead of returning it for reuse. The
                // try-with-resources then closes it.
                dataSource.evictConnection(connection);
            }catch(Exception e){
                e.printStackTrace();
            }
        });

        return true;
    }

    /**
     * Copies every row of the legacy achievements table into the new table as a (player_uuid, id)
     * pair, then drops the legacy table. Rows whose Identifier does not resolve to an Achievement
     * are skipped. Any SQLException leaves the legacy table in place, so the next initialize runs
     * the conversion again.
     */
    private void convertLegacyAchievements(Connection connection) throws SQLException {
        try(Statement statement = connection.createStatement()){
            ResultSet resultSet;
            int max;

            // count total amount of entries
            {
                // The total is used only as the denominator of the progress log.
                resultSet = statement.executeQuery("SELECT COUNT(*) FROM MBedwars_achievements");

                resultSet.next();
                max = resultSet.getInt(1);
            }

            // EXECUTE CONVERSION
            resultSet = statement.executeQuery("SELECT * FROM MBedwars_achievements");

            // progress-report parameters
            int migratedTotal = 0;
            // migratedSession counts rows since the last report. The rate is taken as
            // migratedSession over two seconds.
            int migratedSession = 0;
            long sessionLastTime = System.currentTimeMillis();

            Logger.warn("Converting achievements to the new format.\nDo NOT stop the server!");

            while(resultSet.next()){
                // report progress
                if(System.currentTimeMillis() - sessionLastTime >= 1000 * 2){
                    // For example, max 1000, migratedTotal 400 and migratedSession 100 give a rate
                    // of 50 rows per second and ceil(600 / 50) = 12 seconds.
                    final int etaSecs = (int) Math.ceil((max - migratedTotal) / (migratedSession / 2d));

                    Logger.info("Converted " + migratedTotal + "/" + max + " achievements... ETA: " + etaSecs + "s");

                    sessionLastTime = System.currentTimeMillis();
                    migratedSession = 0;
                }

                // migrate
                final UUID uuid = UUID.fromString(resultSet.getString("UUID"));
                // A null result means the legacy identifier has no matching achievement, so the
                // row is not migrated or counted.
                final Achievement achievement = Achievement.byIdentifier(resultSet.getString("Identifier"));

                if(achievement == null)
                    continue;

                // INSERT ... SELECT ... WHERE NOT EXISTS adds the pair only if it is not already
                // stored, so re-running an interrupted conversion does not duplicate rows.
                // Parameters 1 and 2 are the inserted values, and 3 and 4 repeat them for the
                // existence check.
                try(PreparedStatement stmt = connection.prepareStatement("INSERT INTO `" + achievementsTable + "`" +
                        "(player_uuid, id)" +
                        "SELECT * FROM (SELECT ?, ?) AS tmp " +
                        "WHERE NOT EXISTS (" +
                        "SELECT `player_uuid` FROM `" + achievementsTable + "` WHERE `player_uuid` = ? AND `id` = ?" +
                        ") LIMIT 1")){

                    stmt.setString(1, uuid.toString());
                    stmt.setString(2, achievement.getType().getId());
                    stmt.setString(3, uuid.toString());
                    stmt.setString(4, achievement.getType().getId());
                    stmt.execute();

                    // finished migrating
                    migratedTotal += 1;
                    migratedSession += 1;
                }
            }

            // remove table
            statement.execute("DROP TABLE MBedwars_achievements");

            // migratedTotal counts every row with a known achievement, whether or not the insert
            // actually added it.
            Logger.info("Converted achievements of " + migratedTotal + " players to the new format");
        }
    }

    /**
     * Turns each legacy stats row into a PlayerData carrying seven default stats and writes it
     * through writeStats on the same connection. The legacy Playername becomes the
     * bedwars:username property only when the player has none yet, so a newer stored name is kept.
     * The legacy table is dropped only after every row succeeded; an exception mid-loop leaves it
     * in place for the next start.
     */
    private void convertLegacyStats(Connection connection) throws Exception {
        try(Statement statement = connection.createStatement()){
            ResultSet resultSet;
            int max;

            // count total amount of entries
            {
                resultSet = statement.executeQuery("SELECT COUNT(*) FROM MBedwars_stats");

                resultSet.next();
                max = resultSet.getInt(1);
            }

            // ------------------- EXECUTE CONVERSION ------------------
            resultSet = statement.executeQuery("SELECT * FROM MBedwars_stats");

            // progress-report parameters
            int migratedTotal = 0;
            int migratedSession = 0;
            long sessionLastTime = System.currentTimeMillis();

            int editedUUIDPlayerCount = 0;

            Logger.warn("Converting stats to the new format.\nDo NOT stop the server!");

            while(resultSet.next()){
                // report progress
                if(System.currentTimeMillis() - sessionLastTime >= 1000 * 2){
                    // Same ETA formula as the achievements conversion: remaining rows divided by
                    // the rows-per-second of the last reporting window.
                    final int etaSecs = (int) Math.ceil((max - migratedTotal) / (migratedSession / 2d));

                    Logger.info("Converted " + migratedTotal + "/" + max + " stats... ETA: " + etaSecs + "s");

                    sessionLastTime = System.currentTimeMillis();
                    migratedSession = 0;
                }

                // migrate
                final UUID uuid = UUID.fromString(resultSet.getString("UUID"));
                final String username = resultSet.getString("Playername");

                final int wins = resultSet.getInt("Wins");
                final int kills = resultSet.getInt("Kills");
                final int loses = resultSet.getInt("Loses");
                final int deaths = resultSet.getInt("Deaths");
                final int beds = resultSet.getInt("BedsDestroyed");
                final long playtime = resultSet.getLong("PlayTime");
                final int rounds = resultSet.getInt("RoundsPlayed");

                final PlayerData data = new PlayerData(uuid, false);

                DefaultPlayerStatSet.WINS.setValue(data, wins);
                DefaultPlayerStatSet.KILLS.setValue(data, kills);
                DefaultPlayerStatSet.LOSES.setValue(data, loses);
                DefaultPlayerStatSet.DEATHS.setValue(data, deaths);
                DefaultPlayerStatSet.BEDS_DESTROYED.setValue(data, beds);
                DefaultPlayerStatSet.PLAY_TIME.setValue(data, playtime);
                DefaultPlayerStatSet.ROUNDS_PLAYED.setValue(data, rounds);

                writeStats(data, connection);

                // Properties are read first so that every existing property is written back
                // together with the added username.
                final PlayerProperties properties = readProperties(uuid, connection);

                if(!properties.get("bedwars:username").isPresent()){
                    properties.set("bedwars:username", username);
                    writeProperties(properties, connection);
                }

                // finished migrating
                migratedTotal += 1;
                migratedSession += 1;
            }

            // Reached only after the loop completes, so the legacy data is never lost to a partial
            // run.
            statement.execute("DROP TABLE MBedwars_stats");

            // message
            Logger.info("Converted stats of " + migratedTotal + " players to the new format");
        }
    }

    /**
     * Reports success through the pool's own closed flag after closing it.
     */
    @Override
    public boolean shutdown(){
        dataSource.close();
        return dataSource.isClosed();
    }

    @Override
    public boolean isConnected(){
        return dataSource.isRunning();
    }

    /**
     * Finds one player either by UUID (left) or by name (right). The query returns one row per
     * stat key. The first row supplies the UUID and the rank, and every row adds its key and value
     * to the same PlayerData. The callback receives null when no row matched or the connection
     * failed.
     */
    @Override
    public void loadStats(Either<UUID, String> target, Consumer<PlayerData> callback){
        runAsync(() -> {
            final AtomicReference<PlayerData> data = new AtomicReference<>();

            try(Connection connection = dataSource.getConnection()){
                final Consumer<ResultSet> resultSetConsumer = set -> {
                    try{
                        // Keeps the rank from the first row so it can be applied after the loop,
                        // once the data exists.
                        int rank = 0;

                        while(set.next()){
                            if(data.get() == null){
                                data.set(new PlayerData(UUID.fromString(set.getString("player_uuid")), false));
                                rank = set.getInt("rank");
                            }

                            var value = set.getDouble("value");

                            // A whole-number value is stored as a Long and anything else as a
                            // Double. For example, 12.0 becomes 12L, while 3.5 stays 3.5.
                            data.get().set(set.getString("key"), value % 1 == 0 ? (Number) set.getLong("value") : (Number) value);
                        }

                        // RANK is set only when at least one row was found, so the callback's null
                        // contract holds for unknown players.
                        if(data.get() != null)
                            DefaultPlayerStatSet.RANK.setValue(data.get(), rank);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                };

                if(target.isLeft()){
                    try(final PreparedStatement statement = connection.prepareStatement(SqlStatement.PLAYER_STATS_GET_BY_UUID.get(statsTable))){
                        statement.setString(1, target.getLeft().toString());
                        // The configured ranking stat id is bound as the second parameter of both
                        // lookups.
                        statement.setString(2, ConfigValue.ranking_sortation.getId());

                        resultSetConsumer.accept(statement.executeQuery());
                    }
                }else{
                    try(final PreparedStatement statement = connection.prepareStatement(SqlStatement.PLAYER_STATS_GET_BY_NAME.get(statsTable))){
                        statement.setString(1, target.getRight());
                        statement.setString(2, ConfigValue.ranking_sortation.getId());
                        // The name lookup also binds the username and last-login property keys as
                        // parameters 3 and 4.
                        statement.setString(3, "bedwars:username");
                        statement.setString(4, "bedwars:last_login");

                        resultSetConsumer.accept(statement.executeQuery());
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                // A freshly loaded object matches the database, so it is marked as not needing a
                // save.
                if(data.get() != null)
                    data.get().setUnsaved(false);

                callback.accept(data.get());
            }
        });
    }

    /**
     * Runs the callback even when writing fails. A null callback is allowed.
     */
    @Override
    public void saveStats(PlayerData data, @Nullable Runnable callback){
        runAsync(() -> {
            try(Connection connection = dataSource.getConnection()){
                writeStats(data, connection);
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(callback != null)
                    callback.run();
            }
        });
    }

    /**
     * An empty collection returns at once without running the callback. Otherwise all players are
     * sent as one JDBC batch over a single connection.
     */
    @Override
    public void saveStatsBatch(Collection<PlayerData> data, @Nullable Runnable callback){
        if(data.size() == 0)
            return;

        runAsync(() -> {
            try(Connection connection = dataSource.getConnection()){
                // execute batch
                try(PreparedStatement statement = connection.prepareStatement(SqlStatement.PLAYER_STATS_UPDATE.get(statsTable))){
                    for(var stats : data){
                        statement.setString(1, stats.getPlayerUUID().toString());
                        statement.setString(2, serializeStats(stats));
                        statement.addBatch();
                    }

                    // Every player's row is sent in one executeBatch call, after each one has been
                    // added with addBatch.
                    statement.executeBatch();
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(callback != null)
                    callback.run();
            }
        });
    }

    /**
     * Writes the player's full serialized stats with the stats update statement. The caller owns
     * and closes the connection.
     */
    private void writeStats(PlayerData data, Connection connection) throws Exception{
        try(PreparedStatement statement = connection.prepareStatement(SqlStatement.PLAYER_STATS_UPDATE.get(statsTable))){
            statement.setString(1, data.getPlayerUUID().toString());
            statement.setString(2, serializeStats(data));
            statement.execute();
        }
    }

    /**
     * First takes the value of every registered stat, then lets the PlayerData's own entries
     * overwrite or add keys. A HashMap is used, so pair order is unspecified. For example, wins=3
     * and kills=7 become "wins!3,kills!7" in either order.
     */
    private String serializeStats(PlayerData stats){
        final Map<String, Number> map = new HashMap<>();

        GameRegistry.StatRegistry.getValues().forEach(stat -> {
            map.put(stat.getId(), stat.getValue(stats));
        });

        stats.entrySet().forEach(entry -> {
            map.put(entry.getKey(), entry.getValue());
        });

        return String.join(",", map.entrySet().stream().map(entry -> {
            return entry.getKey() + "!" + entry.getValue();
        }).toArray(String[]::new));
    }

    /**
     * Fills an array of maxEntries player entries from one query whose rows carry a "source"
     * column. Stats rows open a new entry whenever their UUID differs from the previous stats row,
     * so rows of one player must come together. Property rows are attached to the entry with the
     * same UUID. Unused slots stay null, and the callback always receives the array, even after an
     * error.
     */
    @Override
    public void loadLeaderboard(int offset, int maxEntries, Consumer<Map.Entry<PlayerData, PlayerProperties>[]> callback){
        runAsync(() -> {
            final Map.Entry<PlayerData, PlayerProperties>[] data = new Map.Entry[maxEntries];

            try(Connection connection = dataSource.getConnection()){
                try(PreparedStatement statement = connection.prepareStatement(SqlStatement.PLAYER_STATS_FETCH_LEADERBOARD.get(statsTable)
                        .replace("{table_properties}", propertiesTable))){
                    statement.setString(1, ConfigValue.ranking_sortation.getId());
                    // The ranking stat id is bound to both parameters of the leaderboard query.
                    statement.setString(2, ConfigValue.ranking_sortation.getId());

                    final ResultSet set = statement.executeQuery();
                    // Starts at -1 so the first player's row moves it to slot 0.
                    int index = -1;
                    UUID currentPlayer = null;

                    while(set.next()){
                        final UUID uuid = UUID.fromString(set.getString("player_uuid"));
                        final String key = set.getString("key");
                        final boolean isStats = set.getString("source").equals("stats");

                        // stats
                        if(isStats){
                            final double value = set.getDouble("value");

                            // new player
                            if(currentPlayer == null || !uuid.equals(currentPlayer)){
                                currentPlayer = uuid;
                                index += 1;

                                data[index] = new AbstractMap.SimpleEntry<>(new PlayerData(uuid, false), new PlayerProperties(uuid));

                                // Rank counts from the page offset. For example, offset 20 and
                                // index 0 give rank 21.
                                DefaultPlayerStatSet.RANK.setValue(data[index].getKey(), index + offset + 1);
                            }

                            // Uses the same whole-number rule as loadStats: 5.0 is stored as 5L
                            // and 2.5 as 2.5.
                            data[index].getKey().set(key, value % 1 == 0 ? (Number) set.getLong("value") : (Number) value);

                        // property
                        }else{
                            final String value = set.getString("value");

                            // A non-null result from validateEntry rejects the row, and it is
                            // skipped, the same rule readProperties applies.
                            if(PlayerProperties.validateEntry(key, value) != null)
                                continue;

                            // look for it
                            for(var properties : data){
                                if(properties.getValue().getPlayerUUID().equals(uuid)){
                                    properties.getValue().set(key, value);
                                    break;
                                }
                            }
                        }
                    }

                    if(index != -1 && data[index] != null){
                        data[index].getKey().setUnsaved(false);
                        data[index].getValue().setDirty(false);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                callback.accept(data);
            }
        });
    }

    /**
     * Marks each stored id as earned and restores its earn_date timestamp. The dirty flag is
     * cleared only after a successful read. The callback always gets a non-null
     * PlayerAchievements, which is empty when nothing was found or the query failed.
     */
    @Override
    public void loadAchievements(UUID uuid, Consumer<PlayerAchievements> callback){
        runAsync(() -> {
            final PlayerAchievements achievements = new PlayerAchievements(uuid);

            try(Connection connection = dataSource.getConnection()){
                try(PreparedStatement statement = connection.prepareStatement(SqlStatement.PLAYER_ACHIEVEMENTS_GET.get(achievementsTable))){
                    statement.setString(1, uuid.toString());

                    try(final ResultSet set = statement.executeQuery()){
                        while(set.next()){
                            final String id = set.getString("id");

                            achievements.earnAchievement(id, true);
                            achievements.setEarnDateById(id, set.getTimestamp("earn_date"));
                        }
                    }
                }

                achievements.setDirty(false);
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                callback.accept(achievements);
            }
        });
    }

    /**
     * Writes the player's earned achievements as a single serialized string with the achievements
     * update statement, and runs the callback whether or not the write succeeded.
     */
    @Override
    public void saveAchievements(PlayerAchievements achievements, @Nullable Runnable callback){
        runAsync(() -> {
            try(Connection connection = dataSource.getConnection()){
                try(PreparedStatement statement = connection.prepareStatement(SqlStatement.PLAYER_ACHIEVEMENTS_UPDATE.get(achievementsTable))){
                    statement.setString(1, achievements.getPlayerUUID().toString());
                    statement.setString(2, serializeAchievements(achievements));
                    statement.execute();
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(callback != null)
                    callback.run();
            }
        });
    }

    /**
     * As with stats, an empty collection returns without running the callback, and all players go
     * out in one batch.
     */
    @Override
    public void saveAchievementsBatch(Collection<PlayerAchievements> achievements, @Nullable Runnable callback){
        if(achievements.size() == 0)
            return;

        runAsync(() -> {
            try(Connection connection = dataSource.getConnection()){
                // execute batch
                try(PreparedStatement statement = connection.prepareStatement(SqlStatement.PLAYER_ACHIEVEMENTS_UPDATE.get(achievementsTable))){
                    for(var achs : achievements){
                        statement.setString(1, achs.getPlayerUUID().toString());
                        statement.setString(2, serializeAchievements(achs));
                        statement.addBatch();
                    }

                    statement.executeBatch();
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(callback != null)
                    callback.run();
            }
        });
    }

    /**
     * Each earned achievement becomes "id!date", with the date formatted by the inherited
     * dateFormat. The pairs are joined with commas.
     */
    private String serializeAchievements(PlayerAchievements achievements){
        return String.join(",", achievements.getEarnDates().entrySet().stream().map(entry -> {
            return entry.getKey() + "!" + dateFormat.format(entry.getValue());
        }).toArray(String[]::new));
    }

    /**
     * The callback gets null when the connection or query fails. Otherwise it gets a possibly
     * empty properties object.
     */
    @Override
    public void loadProperties(UUID uuid, Consumer<PlayerProperties> callback){
        runAsync(() -> {
            PlayerProperties properties = null;

            try(Connection connection = dataSource.getConnection()){
                properties = readProperties(uuid, connection);
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                callback.accept(properties);
            }
        });
    }

    /**
     * Reads one row per property key for the player, skips any pair validateEntry rejects, and
     * clears the dirty flag so the loaded object is not saved back straight away. The caller owns
     * the connection.
     */
    private PlayerProperties readProperties(UUID uuid, Connection connection) throws Exception{
        final PlayerProperties properties = new PlayerProperties(uuid);

        try(PreparedStatement statement = connection.prepareStatement(SqlStatement.PLAYER_PROPERTIES_GET.get(propertiesTable))){
            statement.setString(1, uuid.toString());

            try(final ResultSet set = statement.executeQuery()){
                while(set.next()){
                    final String key = set.getString("id");
                    final String value = set.getString("value");

                    if(PlayerProperties.validateEntry(key, value) != null)
                        continue;

                    properties.set(key, value);
                }
            }
        }

        properties.setDirty(false);

        return properties;
    }

    @Override
    public void saveProperties(PlayerProperties properties, @Nullable Runnable callback){
        runAsync(() -> {
            try(Connection connection = dataSource.getConnection()){
                writeProperties(properties, connection);

                // As in initialize, this connection is evicted from the pool rather than returned
                // for reuse.
                dataSource.evictConnection(connection);
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(callback != null)
                    callback.run();
            }
        });
    }

    /**
     * Empty input returns without running the callback. Otherwise one batch is sent and the
     * connection is evicted afterwards.
     */
    @Override
    public void savePropertiesBatch(Collection<PlayerProperties> properties, @Nullable Runnable callback){
        if(properties.size() == 0)
            return;

        runAsync(() -> {
            try(Connection connection = dataSource.getConnection()){
                // execute batch
                try(PreparedStatement statement = connection.prepareStatement(SqlStatement.PLAYER_PROPERTIES_UPDATE.get(propertiesTable))){
                    for(var props : properties){
                        statement.setString(1, props.getPlayerUUID().toString());
                        statement.setString(2, serializeProperties(props));
                        statement.addBatch();
                    }

                    statement.executeBatch();
                }

                dataSource.evictConnection(connection);
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(callback != null)
                    callback.run();
            }
        });
    }

    /**
     * Writes all stored properties of one player as a single serialized string. Used by
     * saveProperties and by the stats migration.
     */
    private void writeProperties(PlayerProperties properties, Connection connection) throws Exception{
        try(PreparedStatement statement = connection.prepareStatement(SqlStatement.PLAYER_PROPERTIES_UPDATE.get(propertiesTable))){
            statement.setString(1, properties.getPlayerUUID().toString());
            statement.setString(2, serializeProperties(properties));
            statement.execute();
        }
    }

    /**
     * Each stored key must have a present String value. The value's UTF-8 bytes are Base64-encoded
     * so commas and '!' inside it cannot clash with the separators. For example, key
     * "bedwars:username" with value "Steve" becomes "bedwars:username!U3RldmU=".
     */
    private String serializeProperties(PlayerProperties properties){
        return String.join(",", properties.getStoredKeys().stream().map(key -> {
            return key + "!" + new String(Base64Coder.encode(((String) properties.get(key).get()).getBytes(StandardCharsets.UTF_8)));
        }).toArray(String[]::new));
    }
}
