// Stand-in for the Party and Friends (Spigot) plug-in's API (not served here).
package de.simonsator.partyandfriends.spigot.api.party;

import de.simonsator.partyandfriends.spigot.api.SpigotPartyApiPlugin;
import de.simonsator.partyandfriends.spigot.api.pafplayers.PAFPlayer;
import de.simonsator.partyandfriends.spigot.api.pafplayers.PAFPlayerManager;

import java.util.List;
import java.util.stream.Collectors;

import standin.plugins.PartyPlugin;

public class PartyManager {

    private static final PartyManager INSTANCE = new PartyManager();

    private PartyManager() {
    }

    public static PartyManager getInstance() {
        return INSTANCE;
    }

    /** The player's party, or null: its leader, and its other members as getPlayers. */
    public PlayerParty getParty(PAFPlayer player) {
        final PartyPlugin.Party party = SpigotPartyApiPlugin.getInstance().getParty(player.getUniqueId());
        if (party == null)
            return null;
        return new PlayerParty() {
            @Override
            public PAFPlayer getLeader() {
                return PAFPlayerManager.getInstance().getPlayer(party.getLeader());
            }

            @Override
            public List<PAFPlayer> getPlayers() {
                return party.getOthers().stream().map(PAFPlayerManager.getInstance()::getPlayer).collect(Collectors.toList());
            }
        };
    }
}
