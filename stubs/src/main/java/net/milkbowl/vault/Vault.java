// Stand-in for the Vault plug-in (not served here): the plug-in, which registers Vault's economy (it keeps each
// player's balance, from config.yml "starting-balance"), permission (the player's own permissions) and chat (the
// prefixes of config.yml "prefixes.PLAYER") services.
package net.milkbowl.vault;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        final double startingBalance = getConfig().getDouble("starting-balance", 0);
        // Vault itself keeps no balances, and an economy plug-in registers this service through
        // it. This map plays that part.
        getServer().getServicesManager().register(Economy.class, new Economy() {
            @Override
            public boolean isEnabled() {
                return Vault.this.isEnabled();
            }

            @Override
            public double getBalance(OfflinePlayer player) {
                return balances.getOrDefault(player.getUniqueId(), startingBalance);
            }

            @Override
            public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
                if (amount < 0)
                    throw new IllegalArgumentException("Cannot deposit negative funds");
                return new EconomyResponse(amount, balances.merge(player.getUniqueId(), startingBalance + amount, (old, add) -> old + amount));
            }
        }, this, ServicePriority.Normal);
        getServer().getServicesManager().register(Permission.class, new Permission() {
            @Override
            public boolean isEnabled() {
                return Vault.this.isEnabled();
            }
        }, this, ServicePriority.Normal);
        getServer().getServicesManager().register(Chat.class, new Chat() {
            @Override
            public boolean isEnabled() {
                return Vault.this.isEnabled();
            }

            @Override
            public String getPlayerPrefix(Player player) {
                // Vault asks a chat plug-in for prefixes, while this reads them from its own
                // config instead.
                return getConfig().getString("prefixes." + player.getName(), "");
            }
        }, this, ServicePriority.Normal);
    }
}
