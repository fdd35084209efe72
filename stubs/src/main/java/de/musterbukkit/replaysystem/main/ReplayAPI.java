// Stand-in for the XReplay plug-in's API (not served here).
package de.musterbukkit.replaysystem.main;

import org.bukkit.Location;

public final class ReplayAPI {

    private ReplayAPI() {
    }

    public static void setSpectatorLocation(Location location) {
        ReplaySystem.instance.spectatorLocation = location;
    }

    public static void setMapName(String name) {
        ReplaySystem.instance.mapName = name;
    }

    /** Takes the snapshot of the replay at the end of a round that lasted that long. */
    public static void createSnapshot(int seconds) {
        final ReplaySystem plugin = ReplaySystem.instance;
        plugin.getLogger().info("Snapshot of the replay of map " + plugin.mapName + " after " + seconds + " s, spectators at " + plugin.spectatorLocation);
    }
}
