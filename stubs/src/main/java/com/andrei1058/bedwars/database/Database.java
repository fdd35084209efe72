// Stand-in for the BedWars1058 plug-in's API, whose data the migration reads (not served here).
package com.andrei1058.bedwars.database;

public interface Database {

    void init();
}
