// Stand-in server (no Minecraft server can be had here): the plain server behind the Bukkit stand-in.
package standin.server;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;

public class StandInServer implements Server {

    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();

    /** Creates the server and makes it the one that {@link Bukkit#getServer()} returns. */
    public static StandInServer start() {
        final StandInServer server = new StandInServer();
        Bukkit.setServer(server);
        return server;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    /** Gets the world of that name, creating it empty on first use. */
    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }
}
