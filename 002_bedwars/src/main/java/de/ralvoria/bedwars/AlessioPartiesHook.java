/*
 * Adapts the Parties plugin API to the game's PartiesHook interface by turning a player's party
 * into AlessioParty and AlessioMember snapshots. getMember looks up the player's party and hands
 * it to loadParty. loadParty builds entries for online players at once and loads the remaining
 * members on an async task before calling back. The consumer therefore runs on the calling thread
 * when no member needs loading, and on a scheduler worker thread otherwise. Callers that touch
 * game state must switch back to the main thread.
 */
package de.ralvoria.bedwars;

import com.alessiodp.parties.api.Parties;
import com.alessiodp.parties.api.interfaces.PartiesAPI;
import com.alessiodp.parties.api.interfaces.PartyPlayer;

import de.ralvoria.bedwars.api.hook.PartiesHook;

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

public class AlessioPartiesHook extends PartiesHookBase {

	@Override
	public HookType getType() {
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
	
	@Override
	public void getMember(UUID playerUUID, Consumer<Optional<PartiesHook.Member>> consumer) {
		PartiesAPI api = getApi();
		PartyPlayer pp = api.getPartyPlayer(playerUUID);
		com.alessiodp.parties.api.interfaces.Party party;
		
		// The assignment inside the condition runs only after pp and its party id are known to be
		// non-null, so party is set whenever the code gets past this check.
		if(pp == null || pp.getPartyId() == null
				|| (party = api.getParty(pp.getPartyId())) == null) {
			
			// not in party
			consumer.accept(Optional.empty());
			return;
		}
		
		AlessioParty.loadParty(party, p -> {
			consumer.accept(Optional.ofNullable(p.getMember(playerUUID)));
		});
	}
	
	private static PartiesAPI getApi() {
		return Parties.getApi();
	}
	
	static class AlessioParty implements PartiesHook.Party {
		
		/**
		 * members excludes the leader, and allMembers is members plus the leader, or the same
		 * collection when no leader was loaded. Both stay null until loadParty's finish step runs.
		 */
		Collection<PartiesHook.Member> members;
		Collection<PartiesHook.Member> allMembers;
		PartiesHook.Member leader;
		
		private AlessioParty() {}
		
		@Override
		public Collection<PartiesHook.Member> getMembers(boolean includeLeader) {
			if(includeLeader)
				return this.allMembers;
			else
				return this.members;
		}

		@Override
		public Collection<PartiesHook.Member> getLeaders() {
			return this.leader != null
					? Collections.singleton(this.leader)
					: Collections.emptyList();
		}
		
		public static void loadParty(com.alessiodp.parties.api.interfaces.Party rawParty, Consumer<AlessioParty> callback) {
			final PartiesAPI api = getApi();
			final AlessioParty party = new AlessioParty();
			final Queue<UUID> queue = new ArrayDeque<>();
			final Map<UUID, AlessioMember> members = new HashMap<>();
			final UUID leaderUuid = rawParty.getLeader();
			// Builds the read-only views once loading is done. Example: online leader A, online
			// member B and offline member C give members [B, C] in map order, and allMembers with
			// A appended last.
			final Runnable finishRunnable = () -> {
				party.members = Collections.unmodifiableCollection(new ArrayList<>(members.values()));
				
				if(party.leader != null) {
					party.allMembers = new ArrayList<>(members.values());
					party.allMembers.add(party.leader);
					party.allMembers = Collections.unmodifiableCollection(party.allMembers);
				}else {
					party.allMembers = party.members;
				}
				
				callback.accept(party);
			};
			
			// Online players are sorted into the map or the leader slot right away, with no extra
			// API lookup.
			for(PartyPlayer pp: rawParty.getOnlineMembers()) {
				if(!pp.getPlayerUUID().equals(leaderUuid))
					members.put(pp.getPlayerUUID(), new AlessioMember(pp, false, party));
				else
					party.leader = new AlessioMember(pp, true, party);
			}
			
			// Only non-leaders enter the map, so the leader's UUID is queued as well and the
			// leader entry is rebuilt in the async pass.
			for(UUID rawPp: rawParty.getMembers())
				if(!members.containsKey(rawPp))
					queue.add(rawPp);
			
			if(!queue.isEmpty()) {
				// load the rest of the members async
				
				Bukkit.getScheduler().runTaskAsynchronously(MBedwars.instance, () -> {
					UUID offlinePlayerUuid;
					
					// A UUID whose lookup returns null is skipped and ends up in neither
					// collection.
					while((offlinePlayerUuid = queue.poll()) != null) {
						final PartyPlayer pp = api.getPartyPlayer(offlinePlayerUuid);
						if(pp == null)
							continue;
						
						if(offlinePlayerUuid.equals(leaderUuid))
							party.leader = new AlessioMember(pp, true, party);
						else
							members.put(offlinePlayerUuid, new AlessioMember(pp, false, party));
					}
					
					finishRunnable.run();
				});
			}else
				finishRunnable.run();
		}
	}
	
	/**
	 * Lombok equality covers all four fields, and AlessioParty keeps identity equality, so the
	 * same player from two separate loads compares unequal.
	 */
	@Getter
	@EqualsAndHashCode
	static class AlessioMember implements PartiesHook.Member {
		
		final AlessioParty party;
		final UUID uniqueId;
		final String username;
		final boolean leader;
		
		public AlessioMember(PartyPlayer pp, boolean leader, AlessioParty party) {
			this(pp.getPlayerUUID(), pp.getName(), leader, party);
		}
		
		public AlessioMember(UUID uniqueId, String username, boolean leader, AlessioParty party) {
			this.uniqueId = uniqueId;
			this.username = username;
			this.leader = leader;
			this.party = party;
		}
	}
}
