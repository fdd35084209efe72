// Stand-in for the Party and Friends GUI plug-in's API (not served here).
package de.simonsator.partyandfriendsgui.api.datarequest.party;

import org.bukkit.entity.Player;

public interface PartyDataCallback {

    void onPartyDataReceived(Player player, PartyData data, int id);
}
