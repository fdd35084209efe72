/*
 * Resolves a player's party through the Spigot-side PaF API on a Bukkit async thread and passes
 * the player's member view, or empty, to a callback. The PaF party is copied into PartyImpl. It
 * holds members pointing back to it, a separate leader, and a combined members-plus-leader list
 * used for the UUID lookup.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.PartiesHook;
import de.ralvoria.bedwars.tools.Validate;
import de.simonsator.partyandfriends.spigot.api.pafplayers.PAFPlayer;
import de.simonsator.partyandfriends.spigot.api.pafplayers.PAFPlayerManager;
import de.simonsator.partyandfriends.spigot.api.party.PartyManager;
import de.simonsator.partyandfriends.spigot.api.party.PlayerParty;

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

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class PartyAndFriendsSpigotApiHook extends PartyHookBase {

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
        return HookType.PartyAndFriends_SpigotApi;
    }

    @Override
    public void getMember(UUID playerUUID, Consumer<Optional<PartiesHook.Member>> callback) {
        Validate.notNull(playerUUID, "playerUUID");
        Validate.notNull(callback, "callback");

        // The callback runs on an async worker thread, not the server thread, and getMember
        // returns before it does.
        Bukkit.getScheduler().runTaskAsynchronously(MBedwars.instance, () -> {
            PartyImpl party = null;

            try {
                final PAFPlayer pafPlayer = PAFPlayerManager.getInstance().getPlayer(playerUUID);
                // A null party means the player is in none; the callback then gets empty.
                final PlayerParty playerParty = PartyManager.getInstance().getParty(pafPlayer);

                if (playerParty != null)
                    party = new PartyImpl(playerParty);
            } finally {
                // In finally, so the callback is called even if a PaF call throws; the exception
                // still propagates out of the async task afterwards.
                if (party == null)
                    callback.accept(Optional.empty());
                else
                    callback.accept(Optional.ofNullable(party.getMember(playerUUID)));
            }
        });
    }

    static class PartyImpl implements PartiesHook.Party {

        final Collection<PartiesHook.Member> members;
        final Collection<PartiesHook.Member> membersAndLeader;
        final PartiesHook.Member leader;

        public PartyImpl(PlayerParty playerParty) {
            // Each wrapped member starts as non-leader and keeps a reference to this party.
            members = playerParty.getPlayers().stream()
                    .map(player -> new PartyMemberImpl(player, false, this))
                    .collect(Collectors.toList());

            if (playerParty.getLeader() != null)
                leader = new PartyMemberImpl(playerParty.getLeader(), true, this);
            else
                leader = null;

            // A read-only copy gets the leader appended last; without a leader, both collections
            // are the same list.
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
            // Members are checked before the leader, and the first UUID match is returned.
            for (PartiesHook.Member member : membersAndLeader) {
                if (member.getUniqueId().equals(playerUUID))
                    return member;
            }

            return null;
        }
    }

    /**
     * Lombok adds getters and field-wise equality; the party reference compares by identity, as
     * PartyImpl keeps Object's equals.
     */
    @Getter
    @EqualsAndHashCode
    static class PartyMemberImpl implements PartiesHook.Member {

        final PartyImpl partyRef;
        final UUID uniqueId;
        final String username;
        final boolean leader;

        /**
         * UUID and name are read from the PaF player once, at construction, and stored in final
         * fields.
         */
        public PartyMemberImpl(PAFPlayer member, boolean leader, PartyImpl party) {
            this(member.getUniqueId(), member.getName(), leader, party);
        }

        public PartyMemberImpl(UUID uniqueId, String username, boolean leader, PartyImpl partyRef) {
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
