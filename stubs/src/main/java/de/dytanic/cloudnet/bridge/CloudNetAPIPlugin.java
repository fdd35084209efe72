// Stand-in for the CloudNet 2 bridge plug-in "CloudNetAPI" (not served here): the plug-in, which keeps this server's
// state in the cloud (its CloudServer) and logs each update sent to the cloud.
package de.dytanic.cloudnet.bridge;

import org.bukkit.plugin.java.JavaPlugin;

public class CloudNetAPIPlugin extends JavaPlugin {

    static CloudNetAPIPlugin instance;
    CloudServer server;

    @Override
    public void onEnable() {
        instance = this;
        server = new CloudServer(getConfig().getString("service", "BedWars-1"), getServer().getMaxPlayers(), getServer().getMotd());
    }

    @Override
    public void onDisable() {
        instance = null;
    }
}
