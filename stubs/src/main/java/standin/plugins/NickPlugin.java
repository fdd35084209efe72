// Stand-in for the nick plug-ins (not served here): what they share. A player takes a nickname with /nick NAME
// and drops it with /unnick; the plug-in keeps each online player's nickname, and its API answers from it.
package standin.plugins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class NickPlugin extends JavaPlugin implements Listener {

    private final Map<UUID, String> nicknames = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    /** The player's nickname, or null when he has none. */
    public String getNickname(UUID player) {
        return nicknames.get(player);
    }

    public boolean isNicked(UUID player) {
        return nicknames.containsKey(player);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player))
            return false;
        final Player player = (Player) sender;
        if (command.getName().equalsIgnoreCase("unnick") || args.length == 0) {
            nicknames.remove(player.getUniqueId());
            player.sendMessage("You play under your own name again");
        } else {
            nicknames.put(player.getUniqueId(), args[0]);
            player.sendMessage("You are now nicked as " + args[0]);
        }
        return true;
    }

    /** A nickname lasts as long as the player is online. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        nicknames.remove(event.getPlayer().getUniqueId());
    }
}
