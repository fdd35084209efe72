// Stand-in for the Plan plug-in's API (not served here).
package com.djrapitops.plan.extension;

import java.util.UUID;

public interface Caller {

    void updatePlayerData(UUID playerUUID, String playerName);
}
