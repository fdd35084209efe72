// Stand-in for the BedWars1058 plug-in's API, whose data the migration reads (not served here).
package com.andrei1058.bedwars.database;

import javax.sql.DataSource;

public abstract class MySQL implements Database {

    private DataSource dataSource;

    public abstract boolean connect();
}
