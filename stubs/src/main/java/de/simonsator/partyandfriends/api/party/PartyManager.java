// Stand-in for the Party and Friends Extended plug-in's API (not served here).
package de.simonsator.partyandfriends.api.party;

import java.util.UUID;

public abstract class PartyManager {

    public static PartyManager getInstance() {
        return null;
    }

    public abstract PlayerParty getParty(UUID player);
}
