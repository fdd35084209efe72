// Stand-in for the Party and Friends GUI plug-in's API (not served here).
package de.simonsator.partyandfriendsgui.api.datarequest.party;

import org.bukkit.entity.Player;

import java.util.HashMap;
import java.util.Map;

public class PartyDataRequestCallbackAPI {

    private static final PartyDataRequestCallbackAPI INSTANCE = new PartyDataRequestCallbackAPI();

    private final Map<Integer, PartyDataCallback> partyRunnableAssignment = new HashMap<>();
    private int nextId;

    public static PartyDataRequestCallbackAPI getInstance() {
        return INSTANCE;
    }

    public synchronized int fetchPartyData(Player player, PartyDataCallback callback) {
        final int id = nextId++;
        partyRunnableAssignment.put(id, callback);
        return id;
    }
}
