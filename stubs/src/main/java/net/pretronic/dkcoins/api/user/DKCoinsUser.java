// Stand-in for the DKCoins plug-in's API (not served here).
package net.pretronic.dkcoins.api.user;

import net.pretronic.dkcoins.api.account.BankAccount;

public interface DKCoinsUser {

    BankAccount getDefaultAccount();
}
