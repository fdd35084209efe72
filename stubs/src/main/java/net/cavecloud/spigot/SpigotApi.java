// Stand-in for the CaveCloud API (not served here).
package net.cavecloud.spigot;

import net.cavecloud.spigot.utils.GameState;
import net.cavecloud.spigot.utils.Server;
import net.cavecloud.spigot.utils.ServerData;

public final class SpigotApi {

    private SpigotApi() {
    }

    public static String getSelfGroupName() {
        return CaveCloudSpigot.get().group;
    }

    public static Server getSelfServer() {
        return () -> CaveCloudSpigot.get().data;
    }

    /** The game state of that name (lobby, ingame, end...). */
    public static GameState getGamestate(String name) {
        return new GameState(name);
    }

    /** Sends this server's data to the cloud. */
    public static void updateSelfServerData() {
        final CaveCloudSpigot plugin = CaveCloudSpigot.get();
        final ServerData data = plugin.data;
        plugin.getLogger().info("Server of group " + plugin.group + " sent to the cloud: game state " + data.getGameState().name
                + ", players " + data.getPlayers() + "/" + data.getMaxplayers() + ", motd " + data.getMotd());
    }
}
