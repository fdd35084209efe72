// Stand-in for the BedWars1058 plug-in's API (not served here), whose data the migration reads: its database in an
// SQLite file, with the players' stats in the table global_stats.
package com.andrei1058.bedwars.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLite implements Database {

    private final File file;
    private Connection connection;

    public SQLite(File file) {
        this.file = file;
    }

    /** Opens the connection to the file unless it is open. */
    public void checkConnection() {
        try {
            if (connection == null || connection.isClosed())
                connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        } catch (SQLException e) {
            throw new IllegalStateException("Could not open the database " + file, e);
        }
    }

    /** Connects and creates the stats table where it is missing. */
    @Override
    public void init() {
        checkConnection();
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS global_stats (uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(16), "
                    + "last_play TIMESTAMP, wins INTEGER, kills INTEGER, final_kills INTEGER, looses INTEGER, deaths INTEGER, "
                    + "beds_destroyed INTEGER, games_played INTEGER)");
        } catch (SQLException e) {
            throw new IllegalStateException("Could not create the tables of " + file, e);
        }
    }

    public void close() {
        try {
            if (connection != null)
                connection.close();
        } catch (SQLException ignored) {
        }
    }
}
