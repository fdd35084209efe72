// Stand-in for the NametagEdit plug-in (not served here): the plug-in, which keeps each player's name tag, set with
// /nte PLAYER prefix TEXT, /nte PLAYER suffix TEXT and /nte PLAYER clear.
package com.nametagedit.plugin;

import com.nametagedit.plugin.api.INametagApi;
import com.nametagedit.plugin.api.data.Nametag;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class NametagEdit extends JavaPlugin {

    private static NametagEdit instance;

    /**
     * Name tags live only in this map in this stub and are lost when the server stops, unlike
     * NametagEdit, which saves players' tags to a file or a database.
     */
    private final Map<UUID, Nametag> nametags = new ConcurrentHashMap<>();
    private final INametagApi api = player -> nametags.getOrDefault(player.getUniqueId(), new Nametag("", ""));

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static INametagApi getApi() {
        return instance.api;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2)
            return false;
        final Player player = Bukkit.getPlayerExact(args[0]);
        if (player == null) {
            sender.sendMessage("Player " + args[0] + " is not online");
            return true;
        }
        final Nametag old = api.getNametag(player);
        final String text = ChatColor.translateAlternateColorCodes('&', String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        switch (args[1].toLowerCase()) {
        case "prefix":
            nametags.put(player.getUniqueId(), new Nametag(text, old.getSuffix()));
            break;
        case "suffix":
            nametags.put(player.getUniqueId(), new Nametag(old.getPrefix(), text));
            break;
        case "clear":
            nametags.remove(player.getUniqueId());
            break;
        default:
            return false;
        }
        final Nametag now = api.getNametag(player);
        sender.sendMessage("Name tag of " + player.getName() + ": " + now.getPrefix() + player.getName() + now.getSuffix());
        return true;
    }
}
