// Stand-in for the Floodgate plug-in (not served here): the plug-in, which lets Bedrock players in; they join with
// the username prefix of config.yml "username-prefix" (Floodgate's "." by default), by which it knows them.
package org.geysermc.floodgate;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SpigotPlugin extends JavaPlugin {

    private static SpigotPlugin instance;

    private String prefix;

    @Override
    public void onEnable() {
        prefix = getConfig().getString("username-prefix", ".");
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static SpigotPlugin getInstance() {
        return instance;
    }

    /** Whether the online player of that UUID came in through Floodgate. */
    public boolean isFloodgatePlayer(UUID uuid) {
        final Player player = getServer().getPlayer(uuid);
        return player != null && player.getName().startsWith(prefix);
    }
}
