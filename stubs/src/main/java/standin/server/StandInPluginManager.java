// Stand-in server (no Minecraft server can be had here): the plugin manager of the stand-in server; it also
// takes plug-ins built in memory (tests, stand-in plug-ins) besides those loaded from jars.
package standin.server;

import org.bukkit.Server;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;

public class StandInPluginManager extends SimplePluginManager {

    public StandInPluginManager(Server server, SimpleCommandMap commandMap) {
        super(server, commandMap);
    }

    /** Adds a plug-in that was built in memory: it counts as loaded, and its onLoad runs. */
    public void addPlugin(Plugin plugin) {
        addLoaded(plugin);
        plugin.onLoad();
    }
}
