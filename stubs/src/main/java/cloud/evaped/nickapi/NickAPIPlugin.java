// Stand-in for the NickAPI plug-in (not served here): the plug-in, which keeps the players' nicknames (/nick) and
// their coins (it logs each payment).
package cloud.evaped.nickapi;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.plugins.NickPlugin;

public class NickAPIPlugin extends NickPlugin {

    private static NickAPIPlugin instance;

    private final Map<UUID, Integer> coins = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        super.onEnable();
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static NickAPIPlugin getInstance() {
        return instance;
    }

    public void addCoins(UUID player, int amount) {
        getLogger().info("Gave " + getServer().getOfflinePlayer(player).getName() + " " + amount + " coins (now " + coins.merge(player, amount, Integer::sum) + ")");
    }
}
