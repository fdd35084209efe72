// Stand-in for the XReplay plug-in (not served here): the plug-in, which keeps the map name and spectator location
// of the replay of this server's round and logs each snapshot taken.
package de.musterbukkit.replaysystem.main;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

public class ReplaySystem extends JavaPlugin {

    static ReplaySystem instance;

    volatile Location spectatorLocation;
    volatile String mapName;

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }
}
