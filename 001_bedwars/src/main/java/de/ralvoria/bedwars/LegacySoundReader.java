/*
 * Applies sound settings from the old sound file to each SoundEffects entry, then deletes that
 * file. A value has three comma-separated parts: the name used before 1.9, the name used from 1.9
 * on, and a high-pitch flag.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.tools.VarSound;

import org.bukkit.Sound;

@Deprecated
public class LegacySoundReader {

	public static void loadSounds(){
		final ConfigManager config = new ConfigManager(DataFiles.legacySoundsFile, false);

		if(!config.exists())
			return;

		config.load();

		for(SoundEffects.SoundEntry entry: SoundEffects.getAll()){
			String configSound = config.getConfigString(entry.getId());

			if(configSound != null){
				String[] split = configSound.split("\\,");

				if(split.length == 3){
					if(NumberFormatter.isBooleanText(split[2])){
						// first value is used before 1.9, second one since then
						final String legacyName = split[0];
						final String modernName = split[1];
						final String soundName = ServerVersion.getCurrentHandler().getMinorVersion() >= 9 ? modernName : legacyName;
						// A name of "/" switches the entry off. For example, on a 1.9+ server
						// "X,/,false" disables it.
						final boolean active = !soundName.equals("/");
						final boolean highPitch = Boolean.valueOf(split[2]);

						// An inactive entry keeps its sound, switched off.
						if(!active){
							entry.getSound().setActive(false);
							continue;
						}

						final Sound type = BukkitLookup.getSound(soundName);

						// An unknown sound name is skipped without a warning, leaving the entry's
						// current sound unchanged.
						if(type == null)
							continue;

						final VarSound s = VarSound.from(type);

						s.setActive(active);
						// A true flag gives pitch 2, false gives pitch 1.
						s.setPitch(highPitch ? 2f : 1f);

						entry.getSoundSetter().accept(s);
					}else
						Logger.warn("'" + split[2] + "' in Soundconfig doesn't equal true or false", "Sounds (legacy file)");
				}else
					Logger.warn("Used config wrong in Soundconfig", "Sounds (legacy file)");
			}
		}

		config.getFile().delete();
	}

}
