// Stand-in for the Party and Friends Extended plug-in's API (not served here).
package de.simonsator.partyandfriends.api.party;

import de.simonsator.partyandfriends.api.PartyAndFriendsPlugin;
import de.simonsator.partyandfriends.api.pafplayers.OnlinePAFPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import standin.plugins.PartyPlugin;

public class PartyManager {

    private static final PartyManager INSTANCE = new PartyManager();

    private PartyManager() {
    }

    public static PartyManager getInstance() {
        return INSTANCE;
    }

    /** The player's party, or null: its leader and its other members, those online. */
    public PlayerParty getParty(UUID player) {
        final PartyPlugin.Party party = PartyAndFriendsPlugin.getInstance().getParty(player);
        if (party == null)
            return null;
        return new PlayerParty() {
            @Override
            public OnlinePAFPlayer getLeader() {
                return online(party.getLeader());
            }

            @Override
            public List<OnlinePAFPlayer> getPlayers() {
                final List<OnlinePAFPlayer> list = new ArrayList<>();
                for (UUID member : party.getOthers())
                    if (online(member) != null)
                        list.add(online(member));
                return list;
            }
        };
    }

    private static OnlinePAFPlayer online(UUID uuid) {
        final Player player = Bukkit.getPlayer(uuid);
        if (player == null)
            return null;
        return new OnlinePAFPlayer() {
            @Override
            public UUID getUniqueId() {
                return uuid;
            }

            @Override
            public String getName() {
                return player.getName();
            }
        };
    }
}
