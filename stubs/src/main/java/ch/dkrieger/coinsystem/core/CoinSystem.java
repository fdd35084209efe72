// Stand-in for the CoinSystem plug-in's API (not served here).
package ch.dkrieger.coinsystem.core;

import ch.dkrieger.coinsystem.core.player.PlayerManager;

public abstract class CoinSystem {

    public static CoinSystem getInstance() {
        return null;
    }

    public abstract PlayerManager getPlayerManager();
}
