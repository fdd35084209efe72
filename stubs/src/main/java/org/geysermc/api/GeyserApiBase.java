// Stand-in for the Geyser API (not served here).
package org.geysermc.api;

import java.util.UUID;

public interface GeyserApiBase {

    boolean isBedrockPlayer(UUID uuid);
}
