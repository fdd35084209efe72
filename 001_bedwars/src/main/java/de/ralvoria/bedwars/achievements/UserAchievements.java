package de.ralvoria.bedwars.achievements;

import de.ralvoria.bedwars.PlayerAchievements;
import de.ralvoria.bedwars.api.player.PlayerAchievement;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The achievements of a player as the old player files stored them (Java serialization); only
 * read to convert them.
 */
@Deprecated
public class UserAchievements implements Serializable {

	/**
	 * Must stay 1L. Java serialization rejects old player files whose stored UID differs from this
	 * one.
	 */
	private static final long serialVersionUID = 1L;

	public UUID uuid;
	public Set<Achievement> achievements = new HashSet<>();

	public UserAchievements(UUID uuid){
		this.uuid = uuid;
	}

	/**
	 * Adds the earned achievements to the data of the new format, earned now as the old format
	 * kept no dates. Achievements that no longer exist are skipped.
	 */
	public void applyTo(PlayerAchievements data){
		// putIfAbsent keeps an earn date the new data already has, so running the conversion twice
		// never overwrites it. Each entry takes its own now(), so the dates can differ slightly.
		for(Achievement achievement : this.achievements){
			final PlayerAchievement modern = achievement.getModern();

			if(modern != null)
				data.getEarnDates().putIfAbsent(modern.getId(), OffsetDateTime.now());
		}
	}

	/**
	 * The same for the achievements data that 002's file storage (JsonFileStorage) converts.
	 */
	public void convert(de.ralvoria.bedwars.PlayerAchievementsData data){
		// Same rule as applyTo: existing dates are kept, and achievements without a modern
		// counterpart are skipped.
		for(Achievement achievement : this.achievements){
			final PlayerAchievement modern = achievement.getModern();

			if(modern != null)
				data.getEarnDateMap().putIfAbsent(modern.getId(), OffsetDateTime.now());
		}
	}
}
