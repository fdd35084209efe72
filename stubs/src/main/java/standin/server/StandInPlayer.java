// Stand-in server (no Minecraft server can be had here): a connected player; keeps the messages sent to it.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {

    private final String name;
    private final UUID uniqueId;
    private Location location;
    private final List<String> messages = new ArrayList<>();

    public StandInPlayer(String name, Location location) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
    }

    /** The messages this player received, oldest first. */
    public List<String> getMessages() {
        return messages;
    }
}
