// Stand-in for the DKCoins plug-in's API (not served here).
package net.pretronic.dkcoins.api.account;

import net.pretronic.dkcoins.api.currency.Currency;

public interface BankAccount {

    void addCredit(Currency currency, double amount);
}
