/*
 * Reads spawner definitions from the spawners file into Registries.dropTypes and writes them back.
 * load replaces the registry with one Spawner2 per top-level section, parsing items, sounds and
 * particles, logging each bad value and still keeping the spawner. save serializes the registered
 * spawners and writes optional fields only when set. A missing file comes either from converting a
 * legacy file, which is then saved from memory, or from a bundled default picked by server
 * version.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.VarParticle;
import de.ralvoria.bedwars.tools.VarSound;
import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

@SuppressWarnings("all")
public class SpawnersConfig {

	public static void load() {
		// not exist yet? so just save it!
		if (!DataFiles.spawnersFile.exists()) {
			// but first convert the values of the legacy file if it exists
			if (DataFiles.legacySpawnersFile.exists()) {
				ItemSpawnerConfigLoader.loadItemSpawners();
				// The converted values are already in the registry, so they are saved and the file
				// is not read back.
				save();
				return;
			}

			// Minor version 13 or higher selects the "v13" defaults and anything lower the "v8"
			// set, so minor 8 through 12 use "v8". After extraction the file is read like any
			// existing one.
			final String serverVersionDirName = ServerVersion.getCurrentHandler().getMinorVersion() >= 13 ? "13" : "8";
			IOUtil.extractResource("defaults/configs/v" + serverVersionDirName + "/spawners.yml", DataFiles.spawnersFile);
		}

		final FileConfiguration cfg = new YamlConfiguration();

		try (Reader reader = Files.newBufferedReader(DataFiles.spawnersFile.toPath(), StandardCharsets.UTF_8)) {
			cfg.load(reader);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		// read spawners
		Registries.dropTypes.clear();

		for (String id : cfg.getKeys(false)) {
			// check
			if (Registries.dropTypes.containsKey(id)) {
				Logger.warn("Failed to add duplicate with id \"" + id + "\"", "Spawner");
				continue;
			}

			// is it a section?
			if (!cfg.isConfigurationSection(id)) {
				Logger.warn("Skipped id \"" + id + "\": failed to load as it's not a valid section", "Spawner");
				continue;
			}

			final ConfigurationSection section = cfg.getConfigurationSection(id);
			// The name defaults to "Nameless Spawner"; plural-name has no default and stays null
			// when absent.
			final String name = section.getString("name", "Nameless Spawner"),
						 pluralName = section.getString("plural-name"),
						 iconMaterial = section.getString("icon", null);
			final List<String> dropMaterials = section.getStringList("dropping-materials");
			final String hologramMaterial = section.getString("hologram", null),
						 spawnSound = section.getString("spawn-sound", null),
						 spawnEffect = section.getString("spawn-effect", null);
			
			final Spawner2 instance = new Spawner2(id, name, pluralName);
			instance.setSpawnRadius(section.getInt("spawn-radius", 0));
			instance.setTranquil(section.getBoolean("tranquil", false));
			instance.setMerging(section.getBoolean("merging", false));
			instance.setMaxNearbyItems(section.getInt("max-nearby-items", -1));
			instance.setSpawnAtStart(section.getInt("spawn-at-start", 0));
			instance.setCustomHandlerId(section.getString("custom-handler", null));
			instance.setCustomHandlerConfig(section.getConfigurationSection("custom-handler-config"));

			// drop duration
			if (section.isDouble("spawn-delay"))
				instance.setDropDuration(section.getDouble("spawn-delay", 10));
			else
				instance.setDropDurationExpression(section.getString("spawn-delay", "10"));

			// material
			if (iconMaterial != null) {
				final ItemStack item = ItemUtils.parseItem(iconMaterial);

				// An item without meta counts as a parse failure here, the same as null.
				if (item != null && item.getItemMeta() != null)
					instance.setIcon(item);
				else
					Logger.warn("Spawner with id \"" + id + "\": Failed to parse icon \"" + iconMaterial + "\"", "Spawner");
			}

			// materials dropped
			if (dropMaterials != null) {
				final List<ItemStack> droppingMaterials = new ArrayList<>(dropMaterials.size());

				for (String material : dropMaterials) {

					final ItemStack item = ItemUtils.parseItem(material);

					if (item != null && item.getItemMeta() != null)
						droppingMaterials.add(item);
					else
						Logger.warn("Spawner with id \"" + id + "\": Failed to parse dropped-material \"" + material + "\"", "Spawner");
				}

				instance.setConfigDroppingMaterials(droppingMaterials.toArray(new ItemStack[0]));
			}

			// hologram
			if (hologramMaterial != null) {
				final ItemStack item = ItemUtils.parseItem(hologramMaterial);

				// Unlike the icon and drops, the hologram item is accepted without a meta check.
				if (item == null)
					Logger.warn("Spawner with id \"" + id + "\": Failed to parse hologram \"" + hologramMaterial + "\"", "Spawner");
				else
					instance.setHologramMaterial(item);
			}

			// spawn sound
			if (section.contains("spawn-sound")) {
				// The sound may be a plain name looked up through BukkitLookup or a full section
				// parsed by VarSound; any other value type is only warned about.
				if (section.isString("spawn-sound")) {
					// top layer is a string
					// read entire string as a sound name

					final Sound sound = BukkitLookup.getSound(spawnSound);

					if (sound == null) // invalid sound key
						Logger.warn("Spawner with id \"" + id + "\": Failed to parse spawn-sound (possibly vanilla doesn't support it in this version?)", "Spawner");
					else
						instance.setSpawnSound(VarSound.from(sound));

				} else if (section.isConfigurationSection("spawn-sound")) {
					// top layer is a section
					// parse it as sound section

					try {
						instance.setSpawnSound(VarSound.parse(section.getConfigurationSection("spawn-sound")));
					} catch (IllegalArgumentException ex) {
						// A message-less exception is treated as unexpected and ends the whole
						// load, so this spawner and all later ones are not stored.
						if (ex.getMessage() == null) {
							ex.printStackTrace();
							return;
						}

						Logger.warn("Spawner with id \"" + id + "\" has a sound problem: " + ex.getMessage(), "Spawner");
					}
				} else {
					Logger.warn("Spawner with id \"" + id + "\": Expecting either string or section", "Spawner");
				}
			}

			// spawn effect
			if (spawnEffect != null) {
				try {
					final VarParticle particle = VarParticle.newInstanceByName(spawnEffect);

					// Throwing here sends an unknown name into the catch, where the missing
					// message is replaced by the generic one.
					if (particle == null)
						throw new IllegalStateException();

					instance.setSpawnEffect(particle);
				} catch (Exception ex) {
					final String msg = ex.getMessage() != null ? ex.getMessage() : "Failed to parse it (Unknown type?)";

					Logger.warn("Spawner with id \"" + id + "\" at \"spawn-effect\": " + msg, "Spawner");
				}
			}

			// Stored even when some optional fields failed to parse, with those fields left at
			// whatever the instance already held.
			Registries.dropTypes.store(id, instance);
		}
	}

	public static void save() {
		final YamlConfigurationDescriptor cfg = new YamlConfigurationDescriptor();
		cfg.addComment("########################");
		cfg.addComment("# Visit the wiki page for further info: https://wiki.example/2");
		cfg.addComment("########################");
		cfg.addEmptyLine();

		for (Spawner2 spawner : Registries.dropTypes.getValues()) {

			final ConfigurationSection spawnerSection = cfg.createSection(spawner.getId());
			final List<String> droppingMaterials = Arrays.stream(spawner.getConfigDroppingMaterials()).map(item -> ItemUtils.toKey(item)).collect(Collectors.toList());

			spawnerSection.set("name", spawner.getConfigName());
			spawnerSection.set("icon", ItemUtils.toKey(spawner.getIcon()));
			spawnerSection.set("dropping-materials", droppingMaterials);

			if (spawner.getHologramMaterial() != null)
				spawnerSection.set("hologram", ItemUtils.toKey(spawner.getHologramMaterial()));

			// An expression that parses as a number is written as a YAML double, so the next load
			// takes the direct setDropDuration path; e.g. "10" becomes 10.0. Other expressions
			// stay strings.
			if (NumberFormatter.isDouble(spawner.getDropDurationExpression()))
				spawnerSection.set("spawn-delay", Double.parseDouble(spawner.getDropDurationExpression()));
			else
				spawnerSection.set("spawn-delay", spawner.getDropDurationExpression());

			// spawn sound
			if (spawner.getSpawnSound() != null)
				spawnerSection.set("spawn-sound", spawner.getSpawnSound().serializeAsConfig());

			// spawn effect
			if (spawner.getSpawnEffect() != null)
				spawnerSection.set("spawn-effect", spawner.getSpawnEffect().getName());

			// These five fields are always written, even when they equal the load defaults.
			spawnerSection.set("spawn-radius", spawner.getSpawnRadius());
			spawnerSection.set("tranquil", spawner.isTranquil());
			spawnerSection.set("merging", spawner.isMerging());
			spawnerSection.set("max-nearby-items", spawner.getMaxNearbyItems());
			spawnerSection.set("spawn-at-start", spawner.getSpawnAtStart());

			if (spawner.getCustomHandlerId() != null)
				spawnerSection.set("custom-handler", spawner.getCustomHandlerId());

			if (spawner.getCustomHandlerConfig() != null)
				spawnerSection.set("custom-handler-config", spawner.getCustomHandlerConfig());

			cfg.addEmptyLine();
		}

		cfg.addEmptyLine();
		cfg.addComment("You're able to add custom spawners by simply copy & pasting the existing ones");
		cfg.addComment("Only make sure that there aren't multiple spawners with the same id");

		try (Writer writer = Files.newBufferedWriter(DataFiles.spawnersFile.toPath(), StandardCharsets.UTF_8)) {
			writer.write(cfg.saveToString());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
