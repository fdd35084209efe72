// Stand-in for the Party and Friends (Spigot) plug-in's API (not served here).
package de.simonsator.partyandfriends.spigot.api.pafplayers;

import java.util.UUID;

public interface PAFPlayer {

    UUID getUniqueId();

    String getName();
}
