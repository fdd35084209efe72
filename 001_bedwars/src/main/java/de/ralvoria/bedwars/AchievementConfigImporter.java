/*
 * Copies each "<achievement id>-enabled" flag from the legacy achievements file onto the matching
 * achievement's modern entry, then deletes the legacy file. Ids with no match or no modern form
 * are skipped. Only a value of "true", in any case, enables an achievement; any other value
 * disables it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.achievements.Achievement;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;

@Deprecated
public class AchievementConfigImporter {
	private static final ConfigManager achievementConfig = new ConfigManager(DataFiles.legacyAchievementsFile, false);

	public static void importAchievements() {
		if (!achievementConfig.exists())
			return;

		achievementConfig.load();

		if (!achievementConfig.getRootTree().getChilds().isEmpty()) {
			for (Config config : achievementConfig.getRootTree().getConfigChilds()) {
				final Achievement achievement = Achievement.fromId(config.getName().replace("-enabled", ""));

				if (achievement != null && achievement.getModern() != null)
					achievement.getModern().setEnabled(config.getValue().equalsIgnoreCase("true"));
			}
		}

		achievementConfig.getFile().delete();
	}
}
