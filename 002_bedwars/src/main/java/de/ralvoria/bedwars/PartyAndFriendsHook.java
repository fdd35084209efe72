/*
 * Adapts the Party and Friends GUI data-request API to PartiesHook. getMember asks the API for an
 * online player's party data. When a party exists, it wraps that data in a PartyAndFriendsParty
 * whose PartyAndFriendsMember entries keep a link back to it. The consumer is called from the
 * API's callback. Offline players get an empty result straight away, because the request needs a
 * Player object.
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
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PartyAndFriendsHook extends PartiesHookBase {

	@Override
	public HookType getType() {
		return HookType.PartyAndFriends_BungeeExtended;
	}
	
	@Override
	public void enable(Plugin plugin) {
		super.enable(plugin);
	}
	
	@Override
	public void onDisable() {
		super.onDisable();
	}
	
	@Override
	public void getMember(UUID playerUUID, Consumer<Optional<Member>> consumer) {
		Validate.notNull(playerUUID, "playerUUID");
		Validate.notNull(consumer, "callback");
		
		// Only players online on this server can be resolved, since Bukkit.getPlayer returns null
		// otherwise.
		final Player player = Bukkit.getPlayer(playerUUID);
		
		if(player != null) {
			PartyDataRequestCallbackAPI.getInstance().fetchPartyData(player, (foundPlayer, partyData, bungeeServer) -> {
				Member member = null;
				
				// The finally block makes sure the consumer still gets an empty answer if building
				// the party throws, though the exception then continues to propagate.
				try {
					// A player without a party leaves member null and so yields an empty Optional.
					if(partyData.DOES_EXIST) {
						final PartyAndFriendsParty party = new PartyAndFriendsParty(partyData);
						
						member = party.getMember(playerUUID);
					}
				}finally {
					consumer.accept(Optional.ofNullable(member));
				}
			});
		}else
			consumer.accept(Optional.empty());
	}
	
	static class PartyAndFriendsParty implements Party {
		
		final Collection<PartiesHook.Member> members;
		final Collection<PartiesHook.Member> allMembers;
		final PartiesHook.Member leader;
		
		/**
		 * The API lists the leader apart from the members, so members holds non-leaders and the
		 * leader is appended only in allMembers. With no leader, both fields share one collection.
		 * Members receive this party before its fields are set and only store the reference.
		 */
		public PartyAndFriendsParty(PartyData data) {
			this.members = data.getPartyMembers().stream()
					.map(ppi -> new PartyAndFriendsMember(ppi, false, this))
					.collect(Collectors.toList());
			
			if(data.getPartyLeader() != null)
				this.leader = new PartyAndFriendsMember(data.getPartyLeader(), true, this);
			else
				this.leader = null;
			
			if(this.leader != null) {
				final List<PartiesHook.Member> copy = new ArrayList<>(this.members);
				copy.add(this.leader);
				
				this.allMembers = Collections.unmodifiableCollection(copy);
			}else
				this.allMembers = this.members;
		}
		
		@Override
		public Collection<PartiesHook.Member> getMembers(boolean includeLeader) {
			return includeLeader ? this.allMembers : this.members;
		}
		
		@Override
		public Collection<PartiesHook.Member> getLeaders() {
			return this.leader != null
					? Collections.singleton(this.leader)
					: Collections.emptyList();
		}		
	}
	
	/**
	 * Lombok equality covers party, id, name and leader flag, and the party itself keeps identity
	 * equality.
	 */
	@Getter
	@EqualsAndHashCode
	static class PartyAndFriendsMember implements PartiesHook.Member {
		
		final PartyAndFriendsParty party;
		final UUID uniqueId;
		final String username;
		final boolean leader;
		
		public PartyAndFriendsMember(DataRequestPlayerInfo ppi, boolean leader, PartyAndFriendsParty party) {
			this(ppi.PLAYER_UUID, ppi.PLAYER_NAME, leader, party);
		}
		
		public PartyAndFriendsMember(UUID uniqueId, String username, boolean leader, PartyAndFriendsParty party) {
			this.uniqueId = uniqueId;
			this.username = username;
			this.leader = leader;
			this.party = party;
		}
	}
}
