// Stand-in for the Party and Friends (Spigot) plug-in's API (not served here).
package de.simonsator.partyandfriends.spigot.api.pafplayers;

import java.util.UUID;

import standin.plugins.PartyPlugin;

public class PAFPlayerManager {

    private static final PAFPlayerManager INSTANCE = new PAFPlayerManager();

    private PAFPlayerManager() {
    }

    public static PAFPlayerManager getInstance() {
        return INSTANCE;
    }

    public PAFPlayer getPlayer(UUID uuid) {
        return new PAFPlayer() {
            @Override
            public UUID getUniqueId() {
                return uuid;
            }

            @Override
            public String getName() {
                return PartyPlugin.nameOf(uuid);
            }
        };
    }
}
