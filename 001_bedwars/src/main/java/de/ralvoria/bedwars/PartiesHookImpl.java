/*
 * Adapts the Parties plugin to the parties hook. getMember finds the player's party, builds a
 * snapshot of it and passes the player's member entry to the consumer. PartyImpl.loadParty fills
 * the snapshot from online members first and loads the remaining member ids on an async task, so
 * the consumer may run on the main thread or off it. A snapshot is built on each call and is not
 * refreshed afterwards.
 */
package de.ralvoria.bedwars;

import com.alessiodp.parties.api.Parties;
import com.alessiodp.parties.api.interfaces.PartiesAPI;
import com.alessiodp.parties.api.interfaces.PartyPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class PartiesHookImpl extends PartyHookBase {

	@Override
	public HookType getType(){
		return HookType.Parties;
	}

	@Override
	public void enable(Plugin plugin){
		super.enable(plugin);
	}

	@Override
	public void onDisable(){
		super.onDisable();
	}

	/**
	 * Each dead end (unknown player, no party id, party not found) answers Optional.empty at once;
	 * otherwise the answer comes later through loadParty, and is empty as well if the player is
	 * missing from the loaded party.
	 */
	@Override
	public void getMember(final UUID playerId, final Consumer<Optional<Member>> consumer){
		final PartiesAPI api = getPartiesApi();
		final PartyPlayer player = api.getPartyPlayer(playerId);

		if(player == null || player.getPartyId() == null) {
			consumer.accept(Optional.empty());
			return;
		}

		final com.alessiodp.parties.api.interfaces.Party foreignParty = api.getParty(player.getPartyId());

		if(foreignParty == null) {
			consumer.accept(Optional.empty());
			return;
		}

		PartyImpl.loadParty(foreignParty, party ->
			consumer.accept(Optional.ofNullable(party.getMember(playerId))));
	}

	private static PartiesAPI getPartiesApi(){
		return Parties.getApi();
	}

	/**
	 * Lombok equality compares all fields, including the owning party.
	 */
	@EqualsAndHashCode
	static class MemberImpl implements Member {
		@Getter final PartyImpl party;
		@Getter final UUID uniqueId;
		@Getter final String username;
		/**
		 * Fixed at construction; loadParty sets it true only for the party's leader id.
		 */
		final boolean leaderFlag;

		public MemberImpl(final PartyPlayer player, final boolean leaderFlag, final PartyImpl party){
			this(player.getPlayerUUID(), player.getName(), leaderFlag, party);
		}

		public MemberImpl(final UUID uniqueId, final String username, final boolean leaderFlag, final PartyImpl party){
			this.uniqueId = uniqueId;
			this.username = username;
			this.leaderFlag = leaderFlag;
			this.party = party;
		}

		@Override
		public boolean isLeader(){
			return leaderFlag;
		}
	}

	/**
	 * Snapshot of one party: members leaves out the leader, membersWithLeader includes it, and
	 * neither is set until loadParty's finish step has run.
	 */
	static class PartyImpl implements Party {
		Collection<Member> members;
		Collection<Member> membersWithLeader;
		Member leader;

		private PartyImpl(){ }

		public static void loadParty(com.alessiodp.parties.api.interfaces.Party foreignParty,
									 final Consumer<PartyImpl> consumer){
			final PartiesAPI api = getPartiesApi();
			final PartyImpl party = new PartyImpl();

			final Queue<UUID> membersToLoad = new ArrayDeque<>();
			final Map<UUID, MemberImpl> members = new HashMap<>();

			final UUID leaderId = foreignParty.getLeader();
			// Freezes both collections and hands the party over; it runs once, either directly or
			// at the end of the async task.
			final Runnable finish = () -> {
				party.members = Collections.unmodifiableCollection(new ArrayList<>(members.values()));

				// Without a leader, both views are the same collection.
				if(party.leader != null) {
					party.membersWithLeader = new ArrayList<>(members.values());
					party.membersWithLeader.add(party.leader);
					party.membersWithLeader = Collections.unmodifiableCollection(party.membersWithLeader);
				}else
					party.membersWithLeader = party.members;

				consumer.accept(party);
			};

			//
			// Fill party instance with cached info
			//
			for(final PartyPlayer player: foreignParty.getOnlineMembers()) {
				// Online players are split into the leader and ordinary members; the leader never
				// enters the members map.
				if(!player.getPlayerUUID().equals(leaderId))
					members.put(player.getPlayerUUID(), new MemberImpl(player, false, party));
				else
					party.leader = new MemberImpl(player, true, party);
			}

			// Only the members map is checked, so if getMembers lists the leader, the leader is
			// queued even when online. Example: online leader L and member A with offline member B
			// queues L and B.
			for(final UUID memberId: foreignParty.getMembers()) {
				if(!members.containsKey(memberId))
					membersToLoad.add(memberId);
			}

			//
			// Load the rest of the party async
			//
			if(!membersToLoad.isEmpty())
				Bukkit.getScheduler().runTaskAsynchronously(MBedwars.instance, () -> {
					UUID id = null;

					while((id = membersToLoad.poll()) != null) {
						final PartyPlayer player = api.getPartyPlayer(id);

						// Ids that the API cannot resolve are skipped and are missing from the
						// snapshot.
						if(player == null)
							continue;

						if(id.equals(leaderId))
							party.leader = new MemberImpl(player, true, party);
						else
							members.put(id, new MemberImpl(player, false, party));
					}

					finish.run();
				});
			else
				finish.run();
		}

		@Override
		public Collection<Member> getMembers(boolean containLeaders){
			return containLeaders ? membersWithLeader : members;
		}

		@Override
		public Collection<Member> getLeaders(){
			return leader != null ? Collections.singleton(leader) : Collections.emptyList();
		}

		/**
		 * The member (leader included) with that id, or null when he is not in the party.
		 */
		public Member getMember(UUID uniqueId){
			// Linear scan over membersWithLeader, which finish must already have set.
			for(final Member member: membersWithLeader) {
				if(member.getUniqueId().equals(uniqueId))
					return member;
			}

			return null;
		}
	}
}
