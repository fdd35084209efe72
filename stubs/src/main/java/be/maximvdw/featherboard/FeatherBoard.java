// Stand-in for the FeatherBoard plug-in (not served here): the plug-in, which shows each online player its board
// until it is toggled off (and on again).
package be.maximvdw.featherboard;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
        if (hidden.remove(player))
            return true;
        hidden.add(player);
        return false;
    }
}
