// Stand-in for the Floodgate plug-in's API (not served here).
package org.geysermc.floodgate.api;

import java.util.UUID;

public interface FloodgateApi {

    static FloodgateApi getInstance() {
        return null;
    }

    boolean isFloodgatePlayer(UUID uuid);
}
