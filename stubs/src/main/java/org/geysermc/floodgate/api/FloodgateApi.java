// Stand-in for the Floodgate plug-in's API (not served here).
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.geysermc.floodgate.SpigotPlugin;

public interface FloodgateApi {

    static FloodgateApi getInstance() {
        return uuid -> SpigotPlugin.getInstance().isFloodgatePlayer(uuid);
    }

    boolean isFloodgatePlayer(UUID uuid);
}
