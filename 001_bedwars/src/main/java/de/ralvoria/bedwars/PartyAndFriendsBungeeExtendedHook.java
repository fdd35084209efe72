/*
 * Looks up a player's party through the proxy-side PaF data-request API, which answers through a
 * callback. getMember waits for the player's proxy channel, polling if needed, then sends a party
 * request. A 5-second timer delivers empty instead and removes the pending request by reflection.
 * The answer is wrapped in PartyDataImpl, whose members point back to it, and the consumer gets
 * the requested player's member or empty.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.hook.PartiesHook;
import de.ralvoria.bedwars.tools.Validate;
import de.simonsator.partyandfriendsgui.api.datarequest.DataRequestPlayerInfo;
import de.simonsator.partyandfriendsgui.api.datarequest.party.PartyData;
import de.simonsator.partyandfriendsgui.api.datarequest.party.PartyDataRequestCallbackAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class PartyAndFriendsBungeeExtendedHook extends PartyHookBase {

    /**
     * Shared by every lookup on this hook, so only one party request is sent and its id stored at
     * a time.
     */
    private final Object callbackLock = new Object();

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
        return HookType.PartyAndFriends_BungeeExtended;
    }

    @Override
    public void getMember(UUID playerUUID, Consumer<Optional<PartiesHook.Member>> callback) {
        Validate.notNull(playerUUID, "playerUUID");
        Validate.notNull(callback, "callback");

        final Player player = Bukkit.getPlayer(playerUUID);
        // Bukkit.getPlayer only finds online players, so for anyone else the callback gets empty
        // at once, before any task is scheduled.
        if (player == null) {
            callback.accept(Optional.empty());
            return;
        }

        // Shared between the timer, the polling task and the response handler; -1 marks that no
        // request id has been stored yet.
        final AtomicBoolean timedOut = new AtomicBoolean(false);
        final AtomicInteger callbackId = new AtomicInteger(-1);
        // Delay is 20 ticks per second times 5, i.e. 100 ticks; the response handler cancels it,
        // so it only runs when no answer came in time.
        final BukkitTask task = Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> {
            if (player.isOnline())
                Logger.info("PaF API seems to have a bug. Waited 5s, but didn't receive a party info response for " + player.getName());

            timedOut.set(true);
            callback.accept(Optional.empty());

            // Still -1 means the channel never came up and no request was sent, so there is
            // nothing to unregister.
            if (callbackId.get() != -1)
                unregisterPartyCallback(callbackId.get());
        }, 20L * 5L);

        final Runnable fetchPartyData = () -> {
            synchronized (callbackLock) {
                callbackId.set(PartyDataRequestCallbackAPI.getInstance()
                    .fetchPartyData(player, (requestingPlayer, partyData, key) -> {
                        PartiesHook.Member resultingMember = null;

                        try {
                            // Stops the timeout first, so a timely answer is not followed by a
                            // second, empty callback from the timer.
                            task.cancel();

                            // A nonexistent party leaves resultingMember null, and the finally
                            // block then hands empty to the callback.
                            if (!partyData.DOES_EXIST)
                                return;

                            resultingMember = new PartyDataImpl(partyData).getMember(playerUUID);
                        } finally {
                            // Runs on every exit path, so this handler answers the caller even
                            // when building the party throws.
                            callback.accept(Optional.ofNullable(resultingMember));
                        }
                    }));
            }
        };

        if (ServiceRegistry.bungeeChannel.hasProxyChannel(player))
            fetchPartyData.run();
        else {
            // Without a channel yet, checks every 5 ticks, first after 5 ticks, and sends the
            // request once the channel shows up; once the timeout has fired it stops itself
            // without sending.
            new BukkitRunnable(){
                public void run(){
                    if (timedOut.get()) {
                        cancel();
                        return;
                    }

                    // still not loaded?
                    if (!ServiceRegistry.bungeeChannel.hasProxyChannel(player))
                        return;

                    cancel();

                    fetchPartyData.run();
                }
            }.runTaskTimer(MBedwars.instance, 5L, 5L);
        }
    }

    // removes the pending callback from the API's internal assignment map
    private void unregisterPartyCallback(final int callbackId) {
        // The field is read by name and cast to a raw map keyed by the id that fetchPartyData
        // returned.
        final Map<?, ?> map = (Map<?, ?>) ReflectionUtil.getFieldValue(PartyDataRequestCallbackAPI.class, "partyRunnableAssignment", PartyDataRequestCallbackAPI.getInstance());
        map.remove(callbackId);
    }

    static class PartyDataImpl implements PartiesHook.Party {

        final Collection<PartiesHook.Member> members;
        final Collection<PartiesHook.Member> membersAndLeader;
        final PartiesHook.Member leader;

        public PartyDataImpl(PartyData partyData) {
            members = partyData.getPartyMembers().stream()
                    .map(player -> new PartyDataMemberImpl(player, false, this))
                    .collect(Collectors.toList());

            if (partyData.getPartyLeader() != null)
                leader = new PartyDataMemberImpl(partyData.getPartyLeader(), true, this);
            else
                leader = null;

            // With a leader, he is appended to a read-only copy; without one, both fields share
            // the members list.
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
            // Members are checked before the leader, and the first entry with a matching UUID
            // wins.
            for (PartiesHook.Member member : membersAndLeader) {
                if (member.getUniqueId().equals(playerUUID))
                    return member;
            }

            return null;
        }
    }

    /**
     * Lombok generates getters for the four fields and equality over all of them. Because the
     * party class keeps Object's equals, two members are equal only when they share one party
     * instance.
     */
    @Getter
    @EqualsAndHashCode
    static class PartyDataMemberImpl implements PartiesHook.Member {

        final PartyDataImpl partyRef;
        final UUID uniqueId;
        final String username;
        final boolean leader;

        public PartyDataMemberImpl(DataRequestPlayerInfo playerInfo, boolean leader, PartyDataImpl party) {
            this(playerInfo.PLAYER_UUID, playerInfo.PLAYER_NAME, leader, party);
        }

        public PartyDataMemberImpl(UUID uniqueId, String username, boolean leader, PartyDataImpl partyRef) {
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
