// Stand-in for the CoinSystem plug-in's API (not served here).
package ch.dkrieger.coinsystem.core;

import ch.dkrieger.coinsystem.core.player.PlayerManager;

public class CoinSystem {

    private static final CoinSystem INSTANCE = new CoinSystem();

    /** A player's coins are the plug-in's coins of that player. */
    private final PlayerManager playerManager = uuid -> coins -> CoinSystemPlugin.getInstance().addCoins(uuid, coins);

    private CoinSystem() {
    }

    public static CoinSystem getInstance() {
        return INSTANCE;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }
}
