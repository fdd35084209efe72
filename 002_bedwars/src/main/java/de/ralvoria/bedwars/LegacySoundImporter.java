/*
 * Reads the sounds file and, for each SoundMapping constant, looks up an entry named exactly like
 * the constant. Each found entry replaces that constant's settings. The file is deleted at the
 * end, so the import runs only while the file exists.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;

@Deprecated
public class LegacySoundImporter {

    public static void migrate() {
        final ConfigManager cmSound = new ConfigManager(BedwarsGlobals.soundsCm2File, false);

        if (!cmSound.exists()) {
            return;
        }

        cmSound.load();

        for (SoundMapping soundEnum : SoundMapping.values()) {
            String str = cmSound.getConfigString(soundEnum.name());

            if (str != null) {
                String[] split = str.split("\\,");

                // Entries must have exactly three comma-separated parts; "a,b,true" qualifies,
                // while "a,b" or "a,b,c,d" is logged as wrong.
                if (split.length == 3) {
                    if (NumberUtil.isBoolean(split[2])) {
                        final String name1 = split[0];
                        final String name2 = split[1];
                        // Servers with minor version 9 or higher use the second name, older ones
                        // the first. A name of "/" disables the sound and keeps the existing sound
                        // name.
                        final String nameToUse = VersionAdapter.getServerInfo().getMinorVersion() >= 9 ? name2 : name1;
                        boolean enabled = !nameToUse.equals("/");

                        // true doubles the last setting from 1f to 2f.
                        boolean increaseVolume = Boolean.valueOf(split[2]);

                        soundEnum.setSettings(new SoundMapping.SoundSettings(
                                enabled ? nameToUse : soundEnum.getSettings().getName(),
                                enabled, false, 1f, increaseVolume ? 2f : 1f));
                    } else {
                        Logger.log("'" + split[2] + "' in Soundconfig doesn't equal true or false", "Sounds (legacy file)");
                    }
                } else {
                    Logger.log("Used config wrong in Soundconfig", "Sounds (legacy file)");
                }
            }

        }

        // Constants without an entry keep their current settings; the file is deleted either way.
        cmSound.getFile().delete();
    }
}
