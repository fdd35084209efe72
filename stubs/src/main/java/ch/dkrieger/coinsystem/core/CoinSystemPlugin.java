// Stand-in for the CoinSystem plug-in (not served here; it calls itself DKCoins on the server): the plug-in, which
// keeps each player's coins (it logs each payment).
package ch.dkrieger.coinsystem.core;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class CoinSystemPlugin extends JavaPlugin {

    private static CoinSystemPlugin instance;

    private final Map<UUID, Long> coins = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static CoinSystemPlugin getInstance() {
        return instance;
    }

    public void addCoins(UUID player, long amount) {
        getLogger().info("Gave " + getServer().getOfflinePlayer(player).getName() + " " + amount + " coins (now " + coins.merge(player, amount, Long::sum) + ")");
    }
}
