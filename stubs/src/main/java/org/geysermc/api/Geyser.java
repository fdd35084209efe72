// Stand-in for the Geyser API (not served here).
package org.geysermc.api;

import org.geysermc.geyser.platform.spigot.GeyserSpigotPlugin;

public final class Geyser {

    private static final GeyserApiBase API = uuid -> GeyserSpigotPlugin.getInstance().isBedrockPlayer(uuid);

    private Geyser() {
    }

    public static GeyserApiBase api() {
        return API;
    }
}
