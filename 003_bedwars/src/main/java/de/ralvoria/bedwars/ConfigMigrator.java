/*
 * Moves enabled achievements from the old achievements file into BedwarsUtil.playerAchievements
 * and then deletes the file. Each top-level key "<name>-enabled" whose value is "true" adds that
 * achievement's id, and unknown names are skipped. A missing file just leaves the collection
 * cleared.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.achievements.Achievement;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.util.BedwarsUtil;

@Deprecated
public class ConfigMigrator {
	
	public static ConfigManager config = new ConfigManager(BedwarsUtil.achievementsCm2File, false);
	
	public static void loadAchievements(){
		BedwarsUtil.playerAchievements.clear();
		if(!config.exists())
			return;
		
		config.load();
		
		//load data
		if(config.getRootTree().getChilds().size() >= 1){
			for(Config confign:config.getRootTree().getConfigChilds()){
				Achievement achievement = Achievement.fromName(confign.getName().replace("-enabled", ""));
				
				if(achievement != null && confign.getValue().equalsIgnoreCase("true"))
					BedwarsUtil.playerAchievements.add(achievement.getId());
			}
		}
		
		//delete file
		config.getFile().delete();
	}
}
