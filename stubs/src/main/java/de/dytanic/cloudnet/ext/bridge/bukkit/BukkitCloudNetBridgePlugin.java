// Stand-in for the CloudNet bridge plug-in "CloudNet-Bridge" (not served here), of CloudNet 3 and 4 at once (both
// name their plug-in so): the plug-in, which keeps this service's state (its state, extra text and max players) as
// both APIs set it, and logs each update published to the cloud.
package de.dytanic.cloudnet.ext.bridge.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitCloudNetBridgePlugin extends JavaPlugin {

    private static BukkitCloudNetBridgePlugin instance;

    private String serviceName;
    private volatile String state = "lobby";
    private volatile String extra = "";
    private volatile int maxPlayers;

    @Override
    public void onEnable() {
        // Read from config here; the real bridge gets it from CloudNet.
        serviceName = getConfig().getString("service", "BedWars-1");
        maxPlayers = getServer().getMaxPlayers();
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    /** The running bridge; IllegalStateException when the plug-in isn't enabled (no service to talk to). */
    public static BukkitCloudNetBridgePlugin get() {
        if (instance == null)
            throw new IllegalStateException("CloudNet-Bridge is not running");
        return instance;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    /** Sends the service info to the cloud. */
    public void publish() {
        // Only logs, unlike the real bridge.
        getLogger().info("Service " + serviceName + " published to the cloud: state " + state + ", extra " + extra + ", max players " + maxPlayers);
    }
}
