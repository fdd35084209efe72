/*
 * Reads spectator hotbar items from their file into Registries.spectatorItems and writes them
 * back. load builds one SpectatorHandler per valid top-level section and registers it by hotbar
 * slot, while save writes each registered item under its id. A missing file is created from a
 * converted legacy file, which is then saved from memory, or from a bundled default chosen by
 * server version.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

@SuppressWarnings("all")
public class SpectatorHotbarConfig {

	public static void load() {
		// not exist yet? so just save it!
		if (!DataFiles.spectatorHotbarFile.exists()) {
			// but first convert the values of the legacy file if it exists
			if (DataFiles.legacySpectatorFile.exists()) {
				LegacySpectatorReader.loadSpectatorItems();
				save();
				return;
			}

			final String serverVersionDirName = ServerVersion.getCurrentHandler().getMinorVersion() >= 13 ? "13" : "8";
			IOUtil.extractResource("defaults/configs/v" + serverVersionDirName + "/spectator-hotbar.yml", DataFiles.spectatorHotbarFile);
		}

		final FileConfiguration cfg = new YamlConfiguration();

		try (Reader reader = Files.newBufferedReader(DataFiles.spectatorHotbarFile.toPath(), StandardCharsets.UTF_8)) {
			cfg.load(reader);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		// read items
		Registries.spectatorItems.clear();

		for (String id : cfg.getKeys(false)) {
			// is it a section?
			if (!cfg.isConfigurationSection(id)) {
				Logger.warn("Skipped id \"" + id + "\": failed to load as it's not a valid section", "Spectator-Hotbar");
				continue;
			}

			final ConfigurationSection section = cfg.getConfigurationSection(id);

			// data exists?
			if (!section.contains("slot")) {
				Logger.warn("Item of id \"" + id + "\" wasn't added as the \"slot\" config is missing", "Spectator-Hotbar");
				continue;
			}

			if (!section.contains("item")) {
				Logger.warn("Item of id \"" + id + "\" wasn't added as the \"item\" config is missing", "Spectator-Hotbar");
				continue;
			}

			// read data
			final String name = section.getString("name", id);
			final int slot = section.getInt("slot");
			final String handlerName = section.getString("handler", null);
			final ItemStack item = ItemUtils.parseItem(section.getString("item", ""));

			// commands
			final List<String> commands = section.getStringList("add-commands");
			final boolean commandsAsConsole = section.getBoolean("commands-as-console", false);

			// check
			if (slot < 0 || slot > 8) {
				Logger.warn("Item of id \"" + id + "\" wasn't added as the configured is out of bounds (has to be between 0 and 8)", "Spectator-Hotbar");
				continue;
			}

			// An item must do something: it needs a handler id, at least one command, or both.
			if (handlerName == null && commands.isEmpty()) {
				Logger.warn("Item of id \"" + id + "\" wasn't added as there is no handlers or commands set!", "Spectator-Hotbar");
				continue;
			}

			// add item
			final SpectatorHandler instance = new SpectatorHandler(id, slot, item, name);

			instance.setHandlerId(handlerName);
			commands.forEach(instance::addCommand);
			instance.setCommandsAsConsole(commandsAsConsole);

			// The registry key is the slot, not the id.
			Registries.spectatorItems.store(slot, instance);
		}
	}

	public static void save() {
		final YamlConfigurationDescriptor cfg = new YamlConfigurationDescriptor();
		cfg.addComment("########################");
		cfg.addComment("# Visit the wiki page for further info: https://wiki.example/14");
		cfg.addComment("########################");
		cfg.addEmptyLine();

		for (SpectatorHandler item : Registries.spectatorItems.getValues()) {
			final ConfigurationSection section = cfg.createSection(item.getId());

			section.set("name", item.getConfigName());
			section.set("slot", item.getSlot());
			// A null handler id leaves the key out, because setting null on a Bukkit configuration
			// section removes the path.
			section.set("handler", item.getHandlerId());
			section.set("item", ItemUtils.toKey(item.getItem()));

			// The console flag is written only alongside commands; on load a missing flag reads as
			// false.
			if (!item.getCommands().isEmpty()) {
				section.set("add-commands", item.getCommands());
				section.set("commands-as-console", item.isCommandsAsConsole());
			}

			cfg.addEmptyLine();
		}

		cfg.addEmptyLine();
		cfg.addComment("You're able to add custom items by simply copy & pasting the existing ones");
		cfg.addComment("Only make sure that there aren't multiple items with the same id");
		cfg.addComment("Furthermore, you might want to check out the API for adding your custom handlers");

		try (Writer writer = Files.newBufferedWriter(DataFiles.spectatorHotbarFile.toPath(), StandardCharsets.UTF_8)) {
			writer.write(cfg.saveToString());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
