// Stand-in for the BedWars1058 plug-in's API, whose data the migration reads (not served here).
package com.andrei1058.bedwars.database;

import java.sql.Connection;

public abstract class SQLite implements Database {

    private Connection connection;

    public abstract void checkConnection();
}
