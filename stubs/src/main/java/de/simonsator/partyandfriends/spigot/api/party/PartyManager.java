// Stand-in for the Party and Friends (Spigot) plug-in's API (not served here).
package de.simonsator.partyandfriends.spigot.api.party;

import de.simonsator.partyandfriends.spigot.api.pafplayers.PAFPlayer;

public abstract class PartyManager {

    public static PartyManager getInstance() {
        return null;
    }

    public abstract PlayerParty getParty(PAFPlayer player);
}
