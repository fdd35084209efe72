package de.ralvoria.bedwars.api.hook;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * Connects to a plug-in with which players form parties. Party members follow their leader into
 * arenas.
 */
public interface PartiesHook extends Hook {
	
	/**
	 * Looks up the party membership of a player. The callback may be run on another thread; it gets
	 * an empty optional when the player is in no party.
	 */
	void getMember(UUID playerUUID, Consumer<Optional<Member>> callback);
	
	default void getMember(Player player, Consumer<Optional<Member>> callback){
		// Only forwards the UUID, so implementers need only the UUID variant.
		getMember(player.getUniqueId(), callback);
	}
	
	
	interface Party {
		
		/**
		 * With includeLeader false, the leader is left out of the returned members.
		 */
		Collection<Member> getMembers(boolean includeLeader);
		
		Collection<Member> getLeaders();
	}
	
	interface Member {
		
		UUID getUniqueId();
		
		String getUsername();
		
		boolean isLeader();
		
		Party getParty();
	}
}
