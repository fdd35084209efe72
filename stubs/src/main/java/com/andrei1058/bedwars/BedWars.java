// Stand-in for the BedWars1058 plug-in's API, whose data the migration reads (not served here).
package com.andrei1058.bedwars;

import com.andrei1058.bedwars.database.Database;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BedWars extends JavaPlugin {

    private static Database remoteDatabase;

    public static Database getRemoteDatabase() {
        return remoteDatabase;
    }
}
