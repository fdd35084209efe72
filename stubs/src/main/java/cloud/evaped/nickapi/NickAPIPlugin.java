// Stand-in for the NickAPI plug-in (not served here): the plug-in, which keeps the players' nicknames (/nick) and
// their coins (it logs each payment). A nickname changes the player's name (his profile), as NickAPI does.
package cloud.evaped.nickapi;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import standin.plugins.NickPlugin;
import standin.server.StandInPlayer;

public class NickAPIPlugin extends NickPlugin {

    private static NickAPIPlugin instance;

    private final Map<UUID, Integer> coins = new ConcurrentHashMap<>();
    private final Map<UUID, String> realNames = new ConcurrentHashMap<>();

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

    /** The player's own name. */
    public String getRealName(Player player) {
        return realNames.getOrDefault(player.getUniqueId(), player.getName());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        final boolean done = super.onCommand(sender, command, label, args);
        if (sender instanceof StandInPlayer) {
            final StandInPlayer player = (StandInPlayer) sender;
            final String realName = realNames.computeIfAbsent(player.getUniqueId(), k -> player.getName());
            player.setName(isNicked(player.getUniqueId()) ? getNickname(player.getUniqueId()) : realName);
        }
        return done;
    }
}
