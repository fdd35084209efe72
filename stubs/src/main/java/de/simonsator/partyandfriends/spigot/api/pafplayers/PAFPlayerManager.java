// Stand-in for the Party and Friends (Spigot) plug-in's API (not served here).
package de.simonsator.partyandfriends.spigot.api.pafplayers;

import java.util.UUID;

public abstract class PAFPlayerManager {

    public static PAFPlayerManager getInstance() {
        return null;
    }

    public abstract PAFPlayer getPlayer(UUID uuid);
}
