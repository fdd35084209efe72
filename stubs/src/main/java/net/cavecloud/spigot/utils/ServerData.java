// Stand-in for the CaveCloud API (not served here).
package net.cavecloud.spigot.utils;

public interface ServerData {

    GameState getGameState();

    void setGameState(GameState state);

    int getMaxplayers();

    void setMaxplayers(int maxPlayers);

    int getPlayers();

    void setPlayers(int players);

    String getMotd();

    void setMotd(String motd);
}
