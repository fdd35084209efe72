// Stand-in for the EssentialsX plug-in (not served here): the plug-in and its settings, read from its config.yml, and
// its /eco give PLAYER AMOUNT, which pays into the economy that Vault serves (EssentialsX's own, behind Vault).
package com.earth2me.essentials;

import net.ess3.api.IEssentials;
import net.ess3.api.ISettings;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Essentials extends JavaPlugin implements IEssentials {

    /** Each setting is read from config.yml when asked. */
    private final ISettings settings = () -> getConfig().getLong("teleport-invulnerability", 0);

    @Override
    public void onEnable() {
        saveDefaultConfig();
    }

    @Override
    public ISettings getSettings() {
        return settings;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only give is handled here; EssentialsX's /eco also offers take, set and reset.
        if (args.length != 3 || !args[0].equalsIgnoreCase("give"))
            return false;
        final RegisteredServiceProvider<Economy> economy = getServer().getServicesManager().getRegistration(Economy.class);
        final OfflinePlayer player = getServer().getOfflinePlayer(args[1]);
        final double amount;
        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            return false;
        }
        if (economy == null) {
            sender.sendMessage("The economy is not available");
            return true;
        }
        final double balance = economy.getProvider().depositPlayer(player, amount).balance;
        sender.sendMessage("$" + amount + " added to " + args[1] + "'s account. New balance: $" + balance);
        if (player instanceof Player)
            ((Player) player).sendMessage("$" + amount + " has been added to your account.");
        return true;
    }
}
