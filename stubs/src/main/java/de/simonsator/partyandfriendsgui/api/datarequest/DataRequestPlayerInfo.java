// Stand-in for the Party and Friends GUI plug-in's API (not served here).
package de.simonsator.partyandfriendsgui.api.datarequest;

import java.util.UUID;

public class DataRequestPlayerInfo {

    public final UUID PLAYER_UUID;
    public final String PLAYER_NAME;

    public DataRequestPlayerInfo(UUID playerUUID, String playerName) {
        this.PLAYER_UUID = playerUUID;
        this.PLAYER_NAME = playerName;
    }
}
