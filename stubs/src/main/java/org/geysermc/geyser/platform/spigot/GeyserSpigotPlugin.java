// Stand-in for the Geyser plug-in "Geyser-Spigot" (not served here): the plug-in, which lets Bedrock players in; they
// join with the username prefix of config.yml "username-prefix" ("." by default), by which it knows them.
package org.geysermc.geyser.platform.spigot;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class GeyserSpigotPlugin extends JavaPlugin {

    private static GeyserSpigotPlugin instance;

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

    public static GeyserSpigotPlugin getInstance() {
        return instance;
    }

    /** Whether the online player of that UUID came in through Geyser. */
    public boolean isBedrockPlayer(UUID uuid) {
        final Player player = getServer().getPlayer(uuid);
        return player != null && player.getName().startsWith(prefix);
    }
}
