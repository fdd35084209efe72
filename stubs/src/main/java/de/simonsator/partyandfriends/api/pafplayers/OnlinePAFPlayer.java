// Stand-in for the Party and Friends Extended plug-in's API (not served here).
package de.simonsator.partyandfriends.api.pafplayers;

import java.util.UUID;

public interface OnlinePAFPlayer {

    UUID getUniqueId();

    String getName();
}
