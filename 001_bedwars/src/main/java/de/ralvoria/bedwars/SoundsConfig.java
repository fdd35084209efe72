/*
 * Keeps the sounds file in sync with the entries of SoundEffects: load passes each entry's parsed
 * section to its setter, and save writes every entry's current sound. A missing file is created
 * from the current values, after converting a legacy file if one exists.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.VarSound;
import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

@SuppressWarnings("all")
public class SoundsConfig {

	public static void load() {
		// not exist yet? so just save it!
		if (!DataFiles.soundsFile.exists()) {
			// but first convert the values of the legacy file if it exists
			if (DataFiles.legacySoundsFile.exists())
				LegacySoundReader.loadSounds();

			save();
			return;
		}

		final FileConfiguration cfg = new YamlConfiguration();

		try (Reader reader = Files.newBufferedReader(DataFiles.soundsFile.toPath(), StandardCharsets.UTF_8)) {
			cfg.load(reader);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		// read sounds
		boolean save = false;

		for (SoundEffects.SoundEntry entry : SoundEffects.getAll()) {
			final ConfigurationSection section = cfg.getConfigurationSection(entry.getId());

			// A missing entry keeps its current sound and marks the file for a rewrite that adds
			// it.
			if (section == null) {
				save = true;
				continue;
			}

			try {
				entry.getSoundSetter().accept(VarSound.parse(section));
			} catch (RuntimeException ex) {
				// A failure without a message is treated as unexpected and ends the whole load, so
				// later entries are not read and no save follows. A failure with a message only
				// skips that entry.
				if (ex.getMessage() == null) {
					ex.printStackTrace();
					return;
				}

				Logger.warn("Failed to load sound \"" + entry.getId() + "\": " + ex.getMessage(), "Sounds");
			}
		}

		// save?
		if (save)
			save();
	}

	public static void save() {
		final YamlConfigurationDescriptor cfg = new YamlConfigurationDescriptor();
		cfg.addComment("########################");
		cfg.addComment("# Visit the wiki page for further info: https://wiki.example/16");
		cfg.addComment("########################");
		cfg.addEmptyLine();

		for (SoundEffects.SoundEntry entry : SoundEffects.getAll()) {
			cfg.set(entry.getId(), entry.getSound().serializeAsConfig());
			cfg.addEmptyLine();
		}

		try (Writer writer = Files.newBufferedWriter(DataFiles.soundsFile.toPath(), StandardCharsets.UTF_8)) {
			writer.write(cfg.saveToString());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
