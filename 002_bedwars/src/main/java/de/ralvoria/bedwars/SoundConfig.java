/*
 * Keeps each `SoundMapping`'s settings in step with the sounds YAML file. `load` reads one section
 * per mapping id, builds and, where needed, validates settings from it, then rewrites the file if
 * any mapping lacked a section. When the file does not exist yet, a legacy file is migrated first
 * if present and the current settings are written out. `save` writes the current settings of every
 * mapping.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class SoundConfig {
	
	public static void load(){
		// Without a file, the current settings are written out after any legacy migration and
		// nothing is read back.
		if(!BedwarsGlobals.soundsFile.exists()){
			if(BedwarsGlobals.soundsCm2File.exists()){
				LegacySoundImporter.migrate();
			}

			save();
			return;
		}
		
		final FileConfiguration cfg = new YamlConfiguration();
		
		try(final Reader r = Files.newBufferedReader(BedwarsGlobals.soundsFile.toPath(), StandardCharsets.UTF_8)){
			cfg.load(r);
		}catch(Exception ex){
			// On a read or parse error no settings change and the file is not rewritten.
			ex.printStackTrace();
			
			return;
		}
		
		// Set when some mapping has no section. That mapping keeps its current settings, and the
		// save afterwards adds the missing entry to the file.
		boolean addedNew = false;
		
		for(SoundMapping mapping : SoundMapping.values()){
			final ConfigurationSection section = cfg.getConfigurationSection(mapping.getId());
			
			if(section != null){
				// Missing keys take these defaults: active, not a resource-pack sound, and volume
				// and pitch of 1.
				final String name = section.getString("name", "ENTITY_CHICKEN_AMBIENT");
				final boolean isActive = section.getBoolean("is-active", true);
				final boolean isCustomResourcePack = section.getBoolean("is-custom-resourcepack", false);
				final float volume = (float) section.getDouble("volume", 1.0f);
				final float pitch = (float) section.getDouble("pitch", 1.0f);
				
				final SoundMapping.SoundSettings settings = new SoundMapping.SoundSettings(name, isActive, isCustomResourcePack, volume, pitch);
				
				// Validation is skipped for inactive sounds and for sounds from a custom resource
				// pack.
				if(isActive && !isCustomResourcePack)
					settings.validate();
				
				mapping.setSettings(settings);
			}else addedNew = true;
		}
		
		if(addedNew)
			save();
	}
	
	/**
	 * Writes every mapping in `SoundMapping.values()` order, each as a section named by its id and
	 * followed by a blank line. The existing file is replaced.
	 */
	public static void save(){
		final YamlConfigurationDescriptor cfg = new YamlConfigurationDescriptor();
		
		cfg.addComment("########################");
		cfg.addComment("# Visit the wiki page for further info: https://wiki.example/sounds");
		cfg.addComment("########################");
		cfg.addEmptyLine();
		
		for(SoundMapping mapping : SoundMapping.values()){
			final SoundMapping.SoundSettings settings = mapping.getSettings();
			final ConfigurationSection section = cfg.createSection(mapping.getId());
			
			section.set("name", settings.getName());
			section.set("is-active", settings.isActive());
			section.set("is-custom-resourcepack", settings.isCustomResourcePack());
			section.set("volume", settings.getVolume());
			section.set("pitch", settings.getPitch());
			
			cfg.addEmptyLine();
		}
		
		// save file
		try(final Writer w = Files.newBufferedWriter(BedwarsGlobals.soundsFile.toPath(), StandardCharsets.UTF_8)){
			w.write(cfg.saveToString());
			
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
}
