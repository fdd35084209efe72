// Stand-in for the FeatherBoard plug-in (not served here): the plug-in, which shows each online player its board
// until it is toggled off (and on again), and tells the console of each toggle.
package be.maximvdw.featherboard;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class FeatherBoard extends JavaPlugin {

    private static FeatherBoard instance;

    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static FeatherBoard getInstance() {
        return instance;
    }

    public boolean isShown(UUID player) {
        return !hidden.contains(player);
    }

    /** Shows or hides the player's board; returns whether it is shown now. */
    public boolean toggle(UUID player) {
        final boolean shown = hidden.remove(player);
        if (!shown)
            hidden.add(player);
        Bukkit.getConsoleSender().sendMessage("[FeatherBoard] Board of " + Bukkit.getOfflinePlayer(player).getName() + (shown ? " shown" : " hidden"));
        return shown;
    }
}
