// Stand-in for the Party and Friends GUI plug-in's API (not served here).
package de.simonsator.partyandfriendsgui.api.datarequest.party;

import de.simonsator.partyandfriendsgui.api.PartyAndFriendsGUIPlugin;
import de.simonsator.partyandfriendsgui.api.datarequest.DataRequestPlayerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import standin.plugins.PartyPlugin;

public class PartyDataRequestCallbackAPI {

    private static final PartyDataRequestCallbackAPI INSTANCE = new PartyDataRequestCallbackAPI();

    private final Map<Integer, PartyDataCallback> partyRunnableAssignment = new HashMap<>();
    private int nextId;

    public static PartyDataRequestCallbackAPI getInstance() {
        return INSTANCE;
    }

    /** Asks for the player's party; the answer comes on the next tick, to the callback of the returned id. */
    public synchronized int fetchPartyData(Player player, PartyDataCallback callback) {
        final int id = nextId++;
        partyRunnableAssignment.put(id, callback);
        final PartyAndFriendsGUIPlugin plugin = PartyAndFriendsGUIPlugin.getInstance();
        Bukkit.getScheduler().runTask(plugin, () -> answer(plugin, player, id));
        return id;
    }

    private void answer(PartyAndFriendsGUIPlugin plugin, Player player, int id) {
        final PartyDataCallback callback;
        synchronized (this) {
            callback = partyRunnableAssignment.remove(id);
        }
        if (callback == null)
            return;
        final PartyPlugin.Party party = plugin.getParty(player.getUniqueId());
        if (party == null) {
            callback.onPartyDataReceived(player, new PartyData(false, null, new ArrayList<>()), id);
            return;
        }
        final List<DataRequestPlayerInfo> members = new ArrayList<>();
        for (UUID member : party.getOthers())
            members.add(new DataRequestPlayerInfo(member, PartyPlugin.nameOf(member)));
        callback.onPartyDataReceived(player, new PartyData(true,
                new DataRequestPlayerInfo(party.getLeader(), PartyPlugin.nameOf(party.getLeader())), members), id);
    }
}
