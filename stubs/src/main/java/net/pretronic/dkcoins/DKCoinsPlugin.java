// Stand-in for the DKCoins plug-in (not served here), as its McNative loader runs it: the plug-in, with the
// currencies of config.yml "currencies" (Coins by default) and each user's default account, which keeps his credit
// per currency (it logs each credit).
package net.pretronic.dkcoins;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pretronic.dkcoins.api.currency.Currency;

import org.bukkit.plugin.java.JavaPlugin;

public class DKCoinsPlugin extends JavaPlugin {

    private static DKCoinsPlugin instance;

    /** A currency, by its name. */
    public static final class NamedCurrency implements Currency {
        public final String name;

        NamedCurrency(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final List<Currency> currencies = new ArrayList<>();
    private final Map<UUID, Map<Currency, Double>> credits = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        final List<String> names = getConfig().isList("currencies") ? getConfig().getStringList("currencies") : Collections.singletonList("Coins");
        for (String name : names)
            currencies.add(new NamedCurrency(name));
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static DKCoinsPlugin getInstance() {
        return instance;
    }

    public Collection<Currency> getCurrencies() {
        return Collections.unmodifiableList(currencies);
    }

    public void addCredit(UUID user, Currency currency, double amount) {
        final double now = credits.computeIfAbsent(user, k -> new ConcurrentHashMap<>()).merge(currency, amount, Double::sum);
        getLogger().info("Credited " + getServer().getOfflinePlayer(user).getName() + " " + amount + " " + currency + " (now " + now + ")");
    }
}
