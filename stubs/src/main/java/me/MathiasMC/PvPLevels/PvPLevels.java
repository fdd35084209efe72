// Stand-in for the PvPLevels plug-in (not served here): the plug-in, which keeps each player's experience (his
// PlayerConnect) and the commands that an experience gain runs, per key (config.yml "commands.KEY", with {player}
// and {xp}).
package me.MathiasMC.PvPLevels;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.MathiasMC.PvPLevels.data.PlayerConnect;

import org.bukkit.plugin.java.JavaPlugin;

public class PvPLevels extends JavaPlugin {

    private static PvPLevels instance;

    private final Map<String, PlayerConnect> players = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static PvPLevels getInstance() {
        return instance;
    }

    /** The data of the player of that UUID (as text). */
    public PlayerConnect getPlayerConnect(String uuid) {
        return players.computeIfAbsent(uuid, k -> new PlayerConnect());
    }
}
