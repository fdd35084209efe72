/*
 * Resolves a player's party through the PaF API synchronously: getMember queries the party manager
 * by UUID on the calling thread and calls the callback before it returns. The party is copied into
 * OnlinePartyImpl, whose members point back to it and which joins members and leader for the UUID
 * lookup.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.PartiesHook;
import de.ralvoria.bedwars.tools.Validate;
import de.simonsator.partyandfriends.api.pafplayers.OnlinePAFPlayer;
import de.simonsator.partyandfriends.api.party.PartyManager;
import de.simonsator.partyandfriends.api.party.PlayerParty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.bukkit.plugin.Plugin;

public class PartyAndFriendsSpigotExtendedHook extends PartyHookBase {

    @Override
    public void enable(Plugin plugin) {
        super.enable(plugin);
    }

    @Override
    public void onDisable() {
        super.onDisable();
    }

    @Override
    public HookType getType() {
        return HookType.PartyAndFriends_SpigotExtended;
    }

    @Override
    public void getMember(UUID playerUUID, Consumer<Optional<PartiesHook.Member>> callback) {
        Validate.notNull(playerUUID, "playerUUID");
        Validate.notNull(callback, "callback");

        // Stays null when the player has no party or the lookup throws; either way the finally
        // block then delivers empty.
        OnlinePartyImpl party = null;

        try {
            // Queried directly by UUID, unlike the Spigot API hook, which first fetches a player
            // object.
            final PlayerParty playerParty = PartyManager.getInstance().getParty(playerUUID);

            if (playerParty != null)
                party = new OnlinePartyImpl(playerParty);
        } finally {
            // Always reached, so the callback runs once per call even on an exception, which then
            // propagates to the caller after the callback.
            if (party == null)
                callback.accept(Optional.empty());
            else
                callback.accept(Optional.ofNullable(party.getMember(playerUUID)));
        }
    }

    static class OnlinePartyImpl implements PartiesHook.Party {

        final Collection<PartiesHook.Member> members;
        final Collection<PartiesHook.Member> membersAndLeader;
        final PartiesHook.Member leader;

        public OnlinePartyImpl(PlayerParty playerParty) {
            // Members are wrapped with leader set to false, each holding this party as its
            // back-reference.
            members = playerParty.getPlayers().stream()
                    .map(player -> new OnlinePartyMemberImpl(player, false, this))
                    .collect(Collectors.toList());

            if (playerParty.getLeader() != null)
                leader = new OnlinePartyMemberImpl(playerParty.getLeader(), true, this);
            else
                leader = null;

            // The leader is appended to a read-only copy; with no leader, getMembers returns the
            // same list either way.
            if (leader != null) {
                final List<PartiesHook.Member> list = new ArrayList<>(members);
                list.add(leader);
                membersAndLeader = Collections.unmodifiableCollection(list);
            } else {
                membersAndLeader = members;
            }
        }

        @Override
        public Collection<PartiesHook.Member> getMembers(boolean includeLeader) {
            if (includeLeader)
                return membersAndLeader;
            else
                return members;
        }

        @Override
        public Collection<PartiesHook.Member> getLeaders() {
            return leader != null ? Collections.singleton(leader) : Collections.emptyList();
        }

        /**
         * Looks the player up among the members and the leader; null if he is not in this party.
         */
        PartiesHook.Member getMember(UUID playerUUID) {
            // Members come first, so a UUID match among them wins over the leader.
            for (PartiesHook.Member member : membersAndLeader) {
                if (member.getUniqueId().equals(playerUUID))
                    return member;
            }

            return null;
        }
    }

    /**
     * Lombok supplies getters and equality over all four fields, comparing the party by identity
     * since OnlinePartyImpl does not override equals.
     */
    @Getter
    @EqualsAndHashCode
    static class OnlinePartyMemberImpl implements PartiesHook.Member {

        final OnlinePartyImpl partyRef;
        final UUID uniqueId;
        final String username;
        final boolean leader;

        /**
         * Takes UUID and name from an online PaF player object at construction time.
         */
        public OnlinePartyMemberImpl(OnlinePAFPlayer member, boolean leader, OnlinePartyImpl party) {
            this(member.getUniqueId(), member.getName(), leader, party);
        }

        public OnlinePartyMemberImpl(UUID uniqueId, String username, boolean leader, OnlinePartyImpl partyRef) {
            this.uniqueId = uniqueId;
            this.username = username;
            this.leader = leader;
            this.partyRef = partyRef;
        }

        @Override
        public PartiesHook.Party getParty() {
            return partyRef;
        }
    }
}
