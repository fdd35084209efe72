package de.ralvoria.bedwars.api.player;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The stats of a player, stored as numbers under namespaced keys (e.g. "bedwars:kills"). Besides
 * the all-time stats, every player has game stats that only cover the current round.
 */
public interface PlayerStats {
	
	UUID getPlayerUUID();
	
	/**
	 * Whether these are the stats of the current round.
	 */
	boolean isGameStats();
	
	/**
	 * The stats of the current round of the same player.
	 */
	PlayerStats getGameStats();
	
	/**
	 * Clears only the round's stats; the all-time ones stay.
	 */
	void resetGameStats();
	
	/**
	 * @return the stored value, 0 when nothing is stored
	 */
	Number get(String key);
	
	/**
	 * @return the previous value
	 */
	Number set(String key, Number value, AttributeChangeCause cause);
	
	/**
	 * A GENERIC change: it fires an event and marks the stats as to be saved. Loading code should
	 * pass INITIALIZATION instead.
	 */
	default Number set(String key, Number value){
		return set(key, value, AttributeChangeCause.GENERIC);
	}
	
	/**
	 * @return the new value
	 */
	Number add(String key, Number value, AttributeChangeCause cause);
	
	/**
	 * Also a GENERIC change.
	 */
	default Number add(String key, Number value){
		return add(key, value, AttributeChangeCause.GENERIC);
	}
	
	Set<Map.Entry<String, Number>> entrySet();
	
	void save(@Nullable Runnable callback);
	
	default void save(){
		save(null);
	}
}
