// Stand-in for the PlaceholderAPI plug-in (not served here): the plug-in, which keeps the registered expansions (by
// identifier) and answers /papi parse PLAYER TEXT (PLAYER "me" is the sender) with the text, its placeholders set.
package me.clip.placeholderapi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {

    private static PlaceholderAPIPlugin instance;

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        expansions.clear();
        instance = null;
    }

    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    /** Registers the expansion; false when PlaceholderAPI isn't running or its identifier is taken. */
    public boolean register(PlaceholderExpansion expansion) {
        if (!isEnabled() || expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) != null)
            return false;
        getLogger().info("Successfully registered expansion: " + expansion.getIdentifier() + " [" + expansion.getVersion() + "]");
        return true;
    }

    public boolean unregister(PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(), expansion);
    }

    public PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse"))
            return false;
        final OfflinePlayer target = args[1].equalsIgnoreCase("me") && sender instanceof Player ? (Player) sender
                : Bukkit.getPlayerExact(args[1]) != null ? Bukkit.getPlayerExact(args[1]) : Bukkit.getOfflinePlayer(args[1]);
        sender.sendMessage(PlaceholderAPI.setPlaceholders(target, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
