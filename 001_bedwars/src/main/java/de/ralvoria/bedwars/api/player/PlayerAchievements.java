package de.ralvoria.bedwars.api.player;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.OffsetDateTime;
import java.util.Set;
import java.util.UUID;

/**
 * The achievements a player has earned.
 */
public interface PlayerAchievements {
	
	UUID getPlayerUUID();
	
	boolean has(PlayerAchievement achievement);
	
	/**
	 * @param silent whether the player is told nothing about it
	 * @return false when the achievement had been earned before or the earning was cancelled
	 */
	boolean earn(PlayerAchievement achievement, boolean silent);
	
	/**
	 * Not silent: the player is told about the achievement.
	 */
	default boolean earn(PlayerAchievement achievement){
		return earn(achievement, false);
	}
	
	boolean remove(PlayerAchievement achievement);
	
	@Nullable OffsetDateTime getEarnDate(PlayerAchievement achievement);
	
	boolean setEarnDate(PlayerAchievement achievement, OffsetDateTime date);
	
	Set<String> getEarnedIds();
	
	/**
	 * The callback may be null when the caller doesn't need to know when saving has finished.
	 */
	void save(@Nullable Runnable callback);
	
	/**
	 * Saves without a callback.
	 */
	default void save(){
		save(null);
	}
}
