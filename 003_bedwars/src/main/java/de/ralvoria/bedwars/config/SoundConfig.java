/*
 * Sets the sound data of every Sound constant from the sounds config. Each constant has one key
 * holding three comma-separated parts: legacy name, modern name and a fast flag. A missing file,
 * or a constant without an entry, makes the file be rewritten from the current data, which adds
 * the absent keys.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.Sound;
import de.ralvoria.bedwars.Sound.SoundData;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.util.BedwarsUtil;

public class SoundConfig {
	
	public static ConfigManager soundConfig = new ConfigManager(BedwarsUtil.soundsFile, false);
	
	public static void load(){
		if(!soundConfig.exists())
			save();
		
		soundConfig.load();
		
		boolean containedMistake = false;
		
		for(Sound s : Sound.values()){
			String config = soundConfig.getConfigString(s.name());
			
			if(config != null){
				// Splits a value such as 'a,b,true' into three parts. Any other part count keeps
				// the constant's current data and logs a warning.
				String[] split = config.split("\\,");
				
				if(split.length == 3){
					if(BedwarsUtil.isBoolean(split[2]))
						s.setData(new SoundData(split[0], split[1], Boolean.valueOf(split[2])));
					else
						Logger.warn("'"+split[2]+"' in Soundconfig doesn't equal true or false", "Sound");
				}else
					Logger.warn("Used config wrong in Soundconfig", "Sound");
			}else
				containedMistake = true;
		}
		
		// The rewrite uses each constant's data as it stands after the loop. Entries read above
		// are written back unchanged, alongside the current data for constants that had no key.
		if(containedMistake)
			save();
		else
			soundConfig.clear();
	}
	
	private static void save(){
		soundConfig.clear();
		
		soundConfig.addComment("Please only change something, if you are sure that it is correct.");
		soundConfig.addComment("Usage for each config:");
		soundConfig.addComment("<sound name>: <sound name in MC1.8 or less>,<sound name in MC1.9 or higher>,<play it fast (true or false)>");
		soundConfig.addComment("Use '/' as a sound name if you want to indicate that no sound shouldn't be played at that event");
		
		soundConfig.addEmptyLine();
		
		for(Sound s : Sound.values()){
			SoundData data = s.getData();
			// A null name is written as '/', the marker the header comment gives for playing no
			// sound.
			String e_legacy = (data.getLegacyName() != null? data.getLegacyName() : "/");
			String e_modern = (data.getModernName() != null? data.getModernName() : "/");
			
			soundConfig.addConfig(s.name(), e_legacy+","+e_modern+","+data.isFast());
		}
		
		soundConfig.save();
	}
}
