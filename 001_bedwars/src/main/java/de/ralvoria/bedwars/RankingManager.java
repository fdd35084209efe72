package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * The best players of the ranking (sorted by the stat set of ranking-sortation), as the ranking
 * signs, skulls and statues show them. Index 0 is the first place; a place that no player holds is
 * null. The arrays are replaced as a whole on every update, so readers never see a half-made
 * ranking.
 */
public class RankingManager {

	public static volatile PlayerStats2[] topStats = new PlayerStats2[ConfigUtil.LIMIT];
	public static volatile String[] topNames = new String[ConfigUtil.LIMIT];

	private RankingManager(){ }

	/**
	 * Fetches the first {@link ConfigUtil#LIMIT} places from the storage and runs the callback on
	 * the main thread once they are in place.
	 */
	public static void updateRanking(@Nullable Runnable callback){
		final PlayerStatSet statSet = Config2.ranking_sortation;

		if(statSet == null || ServiceRegistry.database == null){
			if(callback != null)
				Scheduler.runOnMainThread(callback);

			return;
		}

		ServiceRegistry.database.getStatsStorage().fetchLeaderboard(statSet, 0, ConfigUtil.LIMIT, entries -> {
			final PlayerStats2[] stats = new PlayerStats2[ConfigUtil.LIMIT];
			final String[] names = new String[ConfigUtil.LIMIT];

			for(int i = 0; i < entries.length && i < ConfigUtil.LIMIT; i++){
				final Map.Entry<PlayerStats2, LeaderboardEntry> entry = entries[i];

				if(entry == null || entry.getKey() == null)
					break;

				final UUID uuid = entry.getKey().getPlayerUUID();

				// the loaded instance of an online player is the live one
				stats[i] = PlayerStats2.getCached(uuid).orElse(entry.getKey());
				names[i] = getName(uuid, entry.getValue());
			}

			topStats = stats;
			topNames = names;

			if(callback != null)
				Scheduler.runOnMainThread(callback);
		});
	}

	private static @Nullable String getName(UUID uuid, @Nullable LeaderboardEntry properties){
		if(properties != null){
			final String stored = properties.get("bedwars:username").orElse(null);

			if(stored != null)
				return stored;
		}

		final OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);

		return player != null ? player.getName() : null;
	}
}
