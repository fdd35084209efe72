// Stand-in for the CaveCloud plug-in (not served here): the plug-in, which keeps this server's data in the cloud
// (game state, max players, players, motd) and logs each update sent to it.
package net.cavecloud.spigot;

import net.cavecloud.spigot.utils.GameState;
import net.cavecloud.spigot.utils.ServerData;

import org.bukkit.plugin.java.JavaPlugin;

public class CaveCloudSpigot extends JavaPlugin {

    private static CaveCloudSpigot instance;

    String group;
    final ServerData data = new ServerData() {
        private volatile GameState gameState = new GameState("lobby");
        private volatile int maxPlayers;
        private volatile int players;
        private volatile String motd = "";

        @Override
        public GameState getGameState() {
            return gameState;
        }

        @Override
        public void setGameState(GameState state) {
            gameState = state;
        }

        @Override
        public int getMaxplayers() {
            return maxPlayers;
        }

        @Override
        public void setMaxplayers(int max) {
            maxPlayers = max;
        }

        @Override
        public int getPlayers() {
            return players;
        }

        @Override
        public void setPlayers(int count) {
            players = count;
        }

        @Override
        public String getMotd() {
            return motd;
        }

        @Override
        public void setMotd(String text) {
            motd = text;
        }
    };

    @Override
    public void onEnable() {
        group = getConfig().getString("group", "BedWars");
        data.setMaxplayers(getServer().getMaxPlayers());
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    static CaveCloudSpigot get() {
        return instance;
    }
}
