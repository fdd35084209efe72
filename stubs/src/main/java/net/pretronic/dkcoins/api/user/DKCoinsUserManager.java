// Stand-in for the DKCoins plug-in's API (not served here).
package net.pretronic.dkcoins.api.user;

import java.util.UUID;

public interface DKCoinsUserManager {

    DKCoinsUser getUser(UUID uniqueId);
}
