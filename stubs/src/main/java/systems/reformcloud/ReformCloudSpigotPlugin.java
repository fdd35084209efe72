// Stand-in for the ReformCloud plug-in (not served here): the plug-in, which keeps this server's info in the cloud
// (state, full, online count, motd); ReformCloudAPISpigot.update sends it (the stand-in logs it).
package systems.reformcloud;

import org.bukkit.plugin.java.JavaPlugin;

public class ReformCloudSpigotPlugin extends JavaPlugin {

    static ReformCloudSpigotPlugin instance;
    ReformCloudAPISpigot api;

    @Override
    public void onEnable() {
        api = new ReformCloudAPISpigot(getConfig().getString("process", "BedWars-1"), getServer().getMotd());
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }
}
