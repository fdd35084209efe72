/*
 * Moves legacy achievement flags into BedwarsGlobals.playerAchievements. It loads the old
 * configmanager2 file and keeps each child whose name, with "-enabled" removed, resolves to an
 * Achievement and whose value is "true" in any case, adding that achievement's modern form. It
 * then deletes the file, so a later call finds nothing to load.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.achievements.Achievement;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;

@Deprecated
public class AchievementConfigMigration {

    public static ConfigManager configManager = new ConfigManager(BedwarsGlobals.achievementsCm2File, false);

    public static void migrate() {
        // The set is cleared before the existence check, so even a call with no legacy file leaves
        // it empty.
        BedwarsGlobals.playerAchievements.clear();

        // exit if not existing
        if (!configManager.exists())
            return;

        // load
        configManager.load();

        // handle
        if(configManager.getRootTree().getChilds().size() >= 1) {
            for (final Config sub : configManager.getRootTree().getConfigChilds()) {
                final Achievement t = Achievement.fromId(sub.getName().replace("-enabled", ""));

                if (t == null)
                    continue;

                final boolean b = sub.getValue().equalsIgnoreCase("true");

                if (b)
                    BedwarsGlobals.playerAchievements.add(t.getModern());
            }
        }

        // remove file
        configManager.getFile().delete();
    }
}
