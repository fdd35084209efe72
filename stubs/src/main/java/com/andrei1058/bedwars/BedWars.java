// Stand-in for the BedWars1058 plug-in (not served here), whose data the migration reads: what its callers use. Once
// enabled, it loads the world of each arena that its "Arenas" folder holds (an arena is a world of the arena's name)
// and opens its database, an SQLite file "database.db" in its data folder.
package com.andrei1058.bedwars;

import java.io.File;

import com.andrei1058.bedwars.database.Database;
import com.andrei1058.bedwars.database.SQLite;

import org.bukkit.Bukkit;
import org.bukkit.WorldCreator;
import org.bukkit.plugin.java.JavaPlugin;

public class BedWars extends JavaPlugin {

    private static Database remoteDatabase;

    public static Database getRemoteDatabase() {
        return remoteDatabase;
    }

    @Override
    public void onEnable() {
        final File[] arenas = new File(getDataFolder(), "Arenas").listFiles((dir, name) -> name.endsWith(".yml"));
        if (arenas != null)
            for (File arena : arenas)
                Bukkit.createWorld(new WorldCreator(arena.getName().substring(0, arena.getName().length() - 4)));
        getDataFolder().mkdirs();
        // Always SQLite here; BedWars1058 uses MySQL when its config enables it.
        final SQLite database = new SQLite(new File(getDataFolder(), "database.db"));
        database.init();
        remoteDatabase = database;
    }

    @Override
    public void onDisable() {
        if (remoteDatabase instanceof SQLite)
            ((SQLite) remoteDatabase).close();
        remoteDatabase = null;
    }
}
