// Stand-in for the Vault plug-in's API (not served here).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    boolean isEnabled();

    double getBalance(OfflinePlayer player);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
