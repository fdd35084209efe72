// Stand-in for the Parties plug-in's API (not served here).
package com.alessiodp.parties.api;

import com.alessiodp.parties.api.interfaces.PartiesAPI;
import com.alessiodp.parties.api.interfaces.Party;
import com.alessiodp.parties.api.interfaces.PartyPlayer;
import com.alessiodp.parties.bukkit.PartiesPlugin;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;

import standin.plugins.PartyPlugin;

public final class Parties {

    private static final PartiesAPI API = new PartiesAPI() {
        @Override
        public PartyPlayer getPartyPlayer(UUID uuid) {
            return player(uuid);
        }

        @Override
        public Party getParty(UUID id) {
            return party(PartiesPlugin.getInstance().getPartyById(id));
        }

        @Override
        public Party getParty(String name) {
            return party(PartiesPlugin.getInstance().getPartyByName(name));
        }
    };

    private Parties() {
    }

    public static PartiesAPI getApi() {
        return API;
    }

    private static PartyPlayer player(UUID uuid) {
        final PartyPlugin.Party party = PartiesPlugin.getInstance().getParty(uuid);
        return new PartyPlayer() {
            @Override
            public UUID getPlayerUUID() {
                return uuid;
            }

            @Override
            public String getName() {
                return PartyPlugin.nameOf(uuid);
            }

            @Override
            public UUID getPartyId() {
                return party != null ? party.id : null;
            }

            @Override
            public String getPartyName() {
                return party != null ? party.name : null;
            }
        };
    }

    private static Party party(PartyPlugin.Party party) {
        if (party == null)
            return null;
        return new Party() {
            @Override
            public UUID getLeader() {
                return party.getLeader();
            }

            @Override
            public Set<UUID> getMembers() {
                return new LinkedHashSet<>(party.getMembers());
            }

            @Override
            public Set<PartyPlayer> getOnlineMembers() {
                final Set<PartyPlayer> online = new LinkedHashSet<>();
                for (UUID member : party.getMembers())
                    if (Bukkit.getPlayer(member) != null)
                        online.add(player(member));
                return online;
            }
        };
    }
}
