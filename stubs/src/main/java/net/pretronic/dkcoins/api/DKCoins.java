// Stand-in for the DKCoins plug-in's API (not served here).
package net.pretronic.dkcoins.api;

import net.pretronic.dkcoins.DKCoinsPlugin;
import net.pretronic.dkcoins.api.currency.CurrencyManager;
import net.pretronic.dkcoins.api.user.DKCoinsUserManager;

public class DKCoins {

    private static final DKCoins INSTANCE = new DKCoins();

    /** A user's default account credits the plug-in's account of that user. */
    private final DKCoinsUserManager userManager = uniqueId -> () -> (currency, amount) -> DKCoinsPlugin.getInstance().addCredit(uniqueId, currency, amount);
    private final CurrencyManager currencyManager = () -> DKCoinsPlugin.getInstance().getCurrencies();

    private DKCoins() {
    }

    public static DKCoins getInstance() {
        return INSTANCE;
    }

    public DKCoinsUserManager getUserManager() {
        return userManager;
    }

    public CurrencyManager getCurrencyManager() {
        return currencyManager;
    }
}
