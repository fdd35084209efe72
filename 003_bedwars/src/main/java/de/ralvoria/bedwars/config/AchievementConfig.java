/*
 * Loads which player achievements are enabled from a YAML file into the shared
 * BedwarsUtil.playerAchievements set, then writes the file back. load enables every registered
 * achievement first, removes those whose section sets enabled to false, and finally rewrites the
 * file so that registry entries missing from it appear with their current state. When the file is
 * missing, an older file is migrated if one exists and the defaults are written.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.ConfigMigrator;
import de.ralvoria.bedwars.GameRegistry;
import de.ralvoria.bedwars.api.player.PlayerAchievement;
import de.ralvoria.bedwars.util.BedwarsUtil;

import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class AchievementConfig {

	public static void load(){
		if(!BedwarsUtil.achievementsFile.exists()){
			if(BedwarsUtil.achievementsCm2File.exists())
				ConfigMigrator.migrate();

			save(true);
			return;
		}

		YamlConfiguration cfg = new YamlConfiguration();

		try {
			cfg.load(BedwarsUtil.achievementsFile);
		} catch(Exception e){
			e.printStackTrace();
			// keep the unreadable file untouched and run with all achievements enabled
			BedwarsUtil.playerAchievements.addAll(GameRegistry.AchievementRegistry.getValues());
			return;
		}

		// enable all achievements first
		BedwarsUtil.playerAchievements.addAll(GameRegistry.AchievementRegistry.getValues());

		// now.. remove disabled achievements
		for(String key:cfg.getKeys(false)){
			// Keys that match no registered achievement are skipped, and the save at the end drops
			// them from the file.
			final PlayerAchievement pa = GameRegistry.AchievementRegistry.getById(key).orElse(null);

			if(pa != null){
				final ConfigurationSection cfg2 = cfg.getConfigurationSection(key);

				// A missing enabled entry counts as true, so only an explicit false disables an
				// achievement.
				if(!cfg2.getBoolean("enabled", true))
					BedwarsUtil.playerAchievements.remove(pa);
			}
		}

		save(false);
	}

	private static void save(boolean initDefaults){
		final YamlConfiguration cfg = new YamlConfiguration();

		// Defaults are added only when the set is still empty, so a set that is already filled
		// keeps its contents.
		if(initDefaults && BedwarsUtil.playerAchievements.size() == 0)
			BedwarsUtil.playerAchievements.addAll(GameRegistry.AchievementRegistry.getValues()); // let all be enabled by default

		// put all into the config
		for(PlayerAchievement pa:GameRegistry.AchievementRegistry.getValues()){
			// Each registered achievement gets its own section, so the written file always lists
			// the full registry.
			final ConfigurationSection cfg2 = cfg.createSection(pa.getId());

			cfg2.set("enabled", BedwarsUtil.playerAchievements.contains(pa));
		}

		try {
			cfg.save(BedwarsUtil.achievementsFile);
		} catch(IOException e){
			e.printStackTrace();
		}
	}
}
