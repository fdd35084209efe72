// Stand-in for the TimoCloud plug-in (not served here): the plug-in, which keeps this server's state and extra text
// in the cloud and logs each change sent to it.
package cloud.timo.TimoCloud.bukkit;

import cloud.timo.TimoCloud.api.objects.ServerObject;

import org.bukkit.plugin.java.JavaPlugin;

public class TimoCloudBukkit extends JavaPlugin {

    private static TimoCloudBukkit instance;

    private String name;
    private volatile String state = "ONLINE";
    private volatile String extra = "";

    /** This server: its setters send the change to the cloud. */
    private final ServerObject thisServer = new ServerObject() {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getState() {
            return state;
        }

        @Override
        public void setState(String newState) {
            // Only logged here; TimoCloud sends the change to its core.
            state = newState;
            getLogger().info("Server " + name + " sent to the cloud: state " + newState);
        }

        @Override
        public String getExtra() {
            return extra;
        }

        @Override
        public void setExtra(String newExtra) {
            extra = newExtra;
            getLogger().info("Server " + name + " sent to the cloud: extra " + newExtra);
        }
    };

    @Override
    public void onEnable() {
        name = getConfig().getString("server", "BedWars-1");
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static TimoCloudBukkit getInstance() {
        return instance;
    }

    public ServerObject getThisServer() {
        return thisServer;
    }
}
