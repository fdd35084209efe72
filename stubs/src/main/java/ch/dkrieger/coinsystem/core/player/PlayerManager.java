// Stand-in for the CoinSystem plug-in's API (not served here).
package ch.dkrieger.coinsystem.core.player;

import java.util.UUID;

public interface PlayerManager {

    CoinPlayer getPlayer(UUID uuid);
}
