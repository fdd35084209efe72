/*
 * Adapts the PartyAndFriends party API to the plugin's PartiesHook model. getMember looks up the
 * player's party and wraps it in a PartyData snapshot whose members point back to it. It then
 * hands the matching member to the callback on the same thread. Enable and disable only defer to
 * the base class.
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

public class PartyAndFriendsHook2 extends PartiesHookBase {

	@Override
	public HookType getHookType() {
		return HookType.PartyAndFriends_SpigotExtended;
	}

	@Override
	public void enable(final Plugin plugin) {
		super.enable(plugin);
	}

	@Override
	public void onDisable() {
		super.onDisable();
	}

	@Override
	public void getMember(final UUID playerUUID, final Consumer<Optional<PartiesHook.Member>> callback){
		// Both arguments are checked before the lookup, so a null fails here and the callback is
		// never reached.
		Validate.notNull(playerUUID, "playerUUID");
		Validate.notNull(callback, "callback");

		PartyData ret = null;

		// The finally block answers the callback even if the party lookup throws; in that case it
		// gets an empty Optional and the exception still reaches the caller.
		try {
			final PlayerParty pafParty = PartyManager.getInstance().getParty(playerUUID);

			if (pafParty != null)
				ret = new PartyData(pafParty);
		} finally {
			if (ret == null)
				callback.accept(Optional.empty());
			else
				callback.accept(Optional.ofNullable(ret.getMember(playerUUID)));
		}
	}

	/**
	 * Snapshot of one party taken at lookup time; later changes to the party are not reflected.
	 */
	static class PartyData implements PartiesHook.Party {

		/**
		 * players holds the entries from getPlayers, each marked as not leader. allMembers adds
		 * the leader to these when there is one.
		 */
		final Collection<PartiesHook.Member> players, allMembers;
		final PartiesHook.Member leader;

		public PartyData(final PlayerParty pafParty){
			this.players = pafParty.getPlayers().stream()
				.map(player -> (PartiesHook.Member) new PartyMemberData(player, false, this))
				.collect(Collectors.toList());

			// With no leader, allMembers is the very same collection as players, and getLeaders
			// returns an empty list.
			if (pafParty.getLeader() != null)
				this.leader = new PartyMemberData(pafParty.getLeader(), true, this);
			else
				this.leader = null;

			// create cache
			if (this.leader != null){
				// The leader is appended after the other members, so getMembers(true) lists it
				// last. The wrapper stops callers from changing the list.
				final List<PartiesHook.Member> members = new ArrayList<>(players);
				members.add(this.leader);

				this.allMembers = Collections.unmodifiableCollection(members);
			} else
				this.allMembers = players;
		}

		@Override
		public Collection<PartiesHook.Member> getMembers(final boolean includeLeader){
			if (includeLeader)
				return allMembers;
			else
				return players;
		}

		@Override
		public Collection<PartiesHook.Member> getLeaders(){
			if (this.leader == null)
				return Collections.emptyList();
			else
				return Collections.singleton(this.leader);
		}
	}

	/**
	 * Lombok generates getters and equals/hashCode over all four fields, including the owning
	 * party.
	 */
	@Getter
	@EqualsAndHashCode
	static class PartyMemberData implements PartiesHook.Member {

		final PartyData party;
		final UUID uniqueId;
		final String username;
		final boolean leader;

		/**
		 * Id and name are copied from the online player when the object is built and are not read
		 * again.
		 */
		public PartyMemberData(final OnlinePAFPlayer player, final boolean leader, final PartyData party){
			this(player.getUniqueId(), player.getName(), leader, party);
		}

		public PartyMemberData(final UUID uniqueId, final String username, final boolean leader, final PartyData party){
			this.uniqueId = uniqueId;
			this.username = username;
			this.leader = leader;
			this.party = party;
		}

		@Override
		public PartiesHook.Party getParty(){
			return this.party;
		}
	}
}
