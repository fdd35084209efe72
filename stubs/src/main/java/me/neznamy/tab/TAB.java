// Stand-in for the TAB plug-in (not served here): the plug-in, which shows each online player its scoreboard until
// it is toggled off (and on again), and tells the console of each toggle.
package me.neznamy.tab;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class TAB extends JavaPlugin {

    private static TAB instance;

    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static TAB getInstance() {
        return instance;
    }

    public boolean isScoreboardVisible(UUID player) {
        return !hidden.contains(player);
    }

    /** Shows or hides the player's scoreboard; returns whether it is visible now. */
    public boolean toggleScoreboard(UUID player) {
        final boolean visible = hidden.remove(player);
        if (!visible)
            hidden.add(player);
        Bukkit.getConsoleSender().sendMessage("[TAB] Scoreboard of " + Bukkit.getOfflinePlayer(player).getName() + (visible ? " shown" : " hidden"));
        return visible;
    }
}
