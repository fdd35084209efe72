// Stand-in for the AdvancedReplay plug-in (not served here): the plug-in, which saves the recorded replays (the
// stand-in logs each).
package me.jumper251.replay;

import org.bukkit.plugin.java.JavaPlugin;

public class ReplaySystem extends JavaPlugin {

    private static ReplaySystem instance;

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static ReplaySystem getInstance() {
        return instance;
    }

    public void save(String name, int players) {
        getLogger().info("Saved replay " + name + " of " + players + " players");
    }
}
