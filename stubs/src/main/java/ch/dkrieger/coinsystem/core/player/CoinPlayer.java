// Stand-in for the CoinSystem plug-in's API (not served here).
package ch.dkrieger.coinsystem.core.player;

public interface CoinPlayer {

    void addCoins(long coins);
}
