/*
 * Reads spectator hotbar items from a YAML file into a registry keyed by hotbar slot, and writes
 * the registered items back. A missing file is handled the same way as for spawners: a legacy file
 * is migrated and saved, or a version-specific default is copied. An entry is registered only if
 * it is a section with both slot and item keys, a slot from 0 to 8, an item that deserializes, and
 * either a handler or at least one command. Every rejected entry is logged with its id and
 * skipped.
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

public class SpectatorHotbarConfig {
	
	public static void loadSpectatorHotbar(){
		// if default config
		if(!ConfigFiles.SPECTATOR_HOTBAR.exists()){
			if(ConfigFiles.LEGACY_SPECTATOR_HOTBAR.exists()){
				LegacyHotbarMigrator.migrate();
				// The migrated items are saved to the new file and loading stops here without
				// reading it back.
				save();
				return;
			}

			// Server version 13 or higher selects the v13 default file, and anything lower selects
			// v8.
			final String codeVersion = VersionAdapter.getInstance().getVersion() >= 13 ? "13" : "8";

			ResourceCopier.copy("defaults/configs/v" + codeVersion + "/spectator-hotbar.yml", ConfigFiles.SPECTATOR_HOTBAR);
		}
		
		final FileConfiguration config = new YamlConfiguration();
		
		try(Reader r = Files.newBufferedReader(ConfigFiles.SPECTATOR_HOTBAR.toPath(), StandardCharsets.UTF_8)){
			config.load(r);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		Registries.SPECTATOR_HOTBAR_ITEMS.clear();
		
		for(String id:config.getKeys(false)){
			// valid section?
			if(!config.isConfigurationSection(id)){
				ConsoleLogger.log("Skipped id \"" + id + "\": failed to load as it's not a valid section", "Spectator-Hotbar");
				continue;
			}
			
			final ConfigurationSection section = config.getConfigurationSection(id);
			
			// must contain a slot?
			if(!section.contains("slot")){
				ConsoleLogger.log("Item of id \"" + id + "\" wasn't added as the \"slot\" config is missing", "Spectator-Hotbar");
				continue;
			}
			
			// must contain a item?
			if(!section.contains("item")){
				ConsoleLogger.log("Item of id \"" + id + "\" wasn't added as the \"item\" config is missing", "Spectator-Hotbar");
				continue;
			}
			
			// The display name falls back to the entry's id.
			final String name = section.getString("name", id);
			// The key is known to exist here, but a non-numeric value yields 0 and so lands in
			// slot 0.
			final int slot = section.getInt("slot");
			final String handlerId = section.getString("handler", null);
			// The item may deserialize to null here; such entries are skipped below.
			final ItemStack item = ItemUtils.deserialize(section.getString("item", ""));
			final List<String> addCommands = section.getStringList("add-commands");
			
			// slot out of bounds?
			if((slot < 0) || (slot > 8)){
				ConsoleLogger.log("Item of id \"" + id + "\" wasn't added as the configured is out of bounds (has to be between 0 and 8)", "Spectator-Hotbar");
				continue;
			}
			
			// item failed to deserialize?
			if(item == null){
				ConsoleLogger.log("Item of id \"" + id + "\" wasn't added as the \"item\" config is invalid", "Spectator-Hotbar");
				continue;
			}
			
			// must have a handler or commands
			if((handlerId == null) && addCommands.isEmpty()){
				ConsoleLogger.log("Item of id \"" + id + "\" wasn't added as there is no handlers or commands set!", "Spectator-Hotbar");
				continue;
			}
			
			// register
			final SpectatorHotbarItem spectatorhotbarItem = new SpectatorHotbarItem(id, slot, item, name);
			spectatorhotbarItem.setHandlerId(handlerId);
			addCommands.forEach(command -> spectatorhotbarItem.addCommand(command));
			
			// Items are keyed by slot, not by id.
			Registries.SPECTATOR_HOTBAR_ITEMS.register(slot, spectatorhotbarItem);
		}
	}
	
	public static void save(){
		// create config
		final YamlConfigurationDescriptor config = new YamlConfigurationDescriptor();
		
		config.addComment("########################");
		config.addComment("# Visit the wiki page for further info: https://docs.example/mbww14");
		config.addComment("########################");
		config.addEmptyLine();
		
		// add all spectatorhotbar items
		for(SpectatorHotbarItem spectatorhotbarItem:Registries.SPECTATOR_HOTBAR_ITEMS.getAll()){
			final ConfigurationSection section = config.createSection(spectatorhotbarItem.getId());
			
			section.set("name", spectatorhotbarItem.getConfigName());
			section.set("slot", spectatorhotbarItem.getSlot());
			// Setting a null handler removes the key in Bukkit, so items without a handler are
			// written without one.
			section.set("handler", spectatorhotbarItem.getHandlerId());
			section.set("item", ItemUtils.serialize(spectatorhotbarItem.getItem()));
			
			// Commands are written only when present, matching the empty list that loading gets
			// for a missing key.
			if(!spectatorhotbarItem.getCommands().isEmpty())
				section.set("add-commands", spectatorhotbarItem.getCommands());
			
			config.addEmptyLine();
		}
		
		config.addEmptyLine();
		config.addComment("You're able to add custom items by simply copy & pasting the existing ones");
		config.addComment("Only make sure that there aren't multiple items with the same id");
		config.addComment("Furthermore, you might want to check out the API for adding your custom handlers");
		
		// save
		try(Writer w = Files.newBufferedWriter(ConfigFiles.SPECTATOR_HOTBAR.toPath(), StandardCharsets.UTF_8)){
			w.write(config.saveToString());
			
		}catch(IOException e){
			e.printStackTrace();
		}
	}

}
