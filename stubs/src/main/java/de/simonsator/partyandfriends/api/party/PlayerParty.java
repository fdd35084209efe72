// Stand-in for the Party and Friends Extended plug-in's API (not served here).
package de.simonsator.partyandfriends.api.party;

import de.simonsator.partyandfriends.api.pafplayers.OnlinePAFPlayer;

import java.util.List;

public interface PlayerParty {

    OnlinePAFPlayer getLeader();

    List<OnlinePAFPlayer> getPlayers();
}
