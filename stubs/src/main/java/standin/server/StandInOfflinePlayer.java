// Stand-in server (no Minecraft server can be had here): a player known to the server by id (and name), online or not.
package standin.server;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class StandInOfflinePlayer implements OfflinePlayer {

    private final StandInServer server;
    private final UUID uniqueId;
    private volatile String name;
    private volatile long firstPlayed;
    private volatile long lastPlayed;
    private volatile boolean whitelisted;

    public StandInOfflinePlayer(StandInServer server, UUID uniqueId, String name) {
        this.server = server;
        this.uniqueId = uniqueId;
        this.name = name;
    }

    void joined(String name) {
        this.name = name;
        final long now = System.currentTimeMillis();
        if (firstPlayed == 0)
            firstPlayed = now;
        lastPlayed = now;
    }

    void left() {
        lastPlayed = System.currentTimeMillis();
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uniqueId) != null;
    }

    @Override
    public String getName() {
        final Player online = getPlayer();
        return online != null ? online.getName() : name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isBanned() {
        // Always false in this stub, unlike Bukkit, which checks the server's ban list.
        return false;
    }

    @Override
    public boolean isWhitelisted() {
        return whitelisted;
    }

    @Override
    public void setWhitelisted(boolean value) {
        // Only this object's field changes here, whereas Bukkit adds the player to or removes them
        // from the server's whitelist.
        whitelisted = value;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uniqueId);
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public long getLastPlayed() {
        return lastPlayed;
    }

    @Override
    public boolean hasPlayedBefore() {
        return firstPlayed != 0;
    }

    @Override
    public boolean isOp() {
        return server.isOp(uniqueId);
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(uniqueId, value);
    }
}
