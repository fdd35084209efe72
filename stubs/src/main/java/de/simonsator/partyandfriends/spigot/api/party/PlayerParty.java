// Stand-in for the Party and Friends (Spigot) plug-in's API (not served here).
package de.simonsator.partyandfriends.spigot.api.party;

import de.simonsator.partyandfriends.spigot.api.pafplayers.PAFPlayer;

import java.util.List;

public interface PlayerParty {

    PAFPlayer getLeader();

    List<PAFPlayer> getPlayers();
}
