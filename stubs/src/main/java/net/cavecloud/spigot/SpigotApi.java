// Stand-in for the CaveCloud API (not served here).
package net.cavecloud.spigot;

import net.cavecloud.spigot.utils.GameState;
import net.cavecloud.spigot.utils.Server;

public final class SpigotApi {

    private SpigotApi() {
    }

    public static String getSelfGroupName() {
        return null;
    }

    public static Server getSelfServer() {
        return null;
    }

    public static GameState getGamestate(String name) {
        return null;
    }

    public static void updateSelfServerData() {
    }
}
