// Stand-in for the DKCoins plug-in's API (not served here).
package net.pretronic.dkcoins.api;

import net.pretronic.dkcoins.api.currency.CurrencyManager;
import net.pretronic.dkcoins.api.user.DKCoinsUserManager;

public abstract class DKCoins {

    public static DKCoins getInstance() {
        return null;
    }

    public abstract DKCoinsUserManager getUserManager();

    public abstract CurrencyManager getCurrencyManager();
}
