// Stand-in for the XReplay plug-in's API (not served here).
package de.musterbukkit.replaysystem.main;

import org.bukkit.Location;

public final class ReplayAPI {

    private ReplayAPI() {
    }

    public static void setSpectatorLocation(Location location) {
    }

    public static void setMapName(String name) {
    }

    public static void createSnapshot(int seconds) {
    }
}
