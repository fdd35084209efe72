/*
 * Loads spawner types from a YAML file into the spawner registry and can write the registry back
 * to that file. When the file is absent, a legacy file is migrated and saved instead, or a bundled
 * default is copied, picked by server version. Each top-level section that is not already
 * registered becomes an ItemSpawnerType. Optional fields that fail to parse are logged and left
 * unset instead of rejecting the spawner. save writes every registered spawner under its id,
 * between fixed header and footer comments.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.VarParticle;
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

public class SpawnerConfig {
	
	public static void loadSpawners(){
		// if default config
		if(!BedwarsGlobals.SPAWNERS.exists()){
			if(BedwarsGlobals.LEGACY_SPAWNERS.exists()){
				// The migrated spawners are written straight to the new file, and the method
				// returns without re-reading it.
				ItemSpawnerLoader.migrate();
				save();
				return;
			}

			// Versions 13 and above use the v13 defaults and anything lower uses v8, so version 12
			// picks "8".
			final String codeVersion = VersionAdapter.getInstance().getVersion() >= 13 ? "13" : "8";
			
			FileIO.copy("defaults/configs/v" + codeVersion + "/spawners.yml", BedwarsGlobals.SPAWNERS);
		}
		
		final FileConfiguration config = new YamlConfiguration();
		
		// A parse or read failure is printed and loading stops, so the registry keeps its current
		// spawners.
		try(Reader r = Files.newBufferedReader(BedwarsGlobals.SPAWNERS.toPath(), StandardCharsets.UTF_8)){
			config.load(r);
			
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		
		// Clearing happens only after a successful parse, so a broken file never empties the
		// registry.
		Registries.SPAWNERS.clear();
		
		for(String id:config.getKeys(false)){
			// The first spawner registered under an id is kept and later ones are only logged.
			if(Registries.SPAWNERS.containsKey(id)){
				Logger.log("Failed to add duplicate with id \"" + id + "\"", "Spawner");
				continue;
			}
			
			if(!config.isConfigurationSection(id)){
				Logger.log("Skipped id \"" + id + "\": failed to load as it's not a valid section", "Spawner");
				continue;
			}
			
			final ConfigurationSection section = config.getConfigurationSection(id);
			final String name = section.getString("name", "Nameless Spawner");
			// There is no default here, so the plural name is null when the key is missing.
			final String namePlural = section.getString("plural-name");
			final String iconRaw = section.getString("icon", null);
			final List<String> droppingMaterialsRaw = section.getStringList("dropping-materials");
			final String hologramRaw = section.getString("hologram", null);
			final String spawnSoundRaw = section.getString("spawn-sound", null);
			final String spawnEffectRaw = section.getString("spawn-effect", null);
			
			final ItemSpawnerType spawner = new ItemSpawnerType(id, name, namePlural);
			
			// Missing keys fall back to a 10 spawn delay, radius 0, no tranquil or merging, and -1
			// for max-nearby-items.
			spawner.setDropDuration(section.getDouble("spawn-delay", 10));
			spawner.setSpawnRadius(section.getInt("spawn-radius", 0));
			spawner.setTranquil(section.getBoolean("tranquil", false));
			spawner.setMerging(section.getBoolean("merging", false));
			spawner.setMaxNearbyItems(section.getInt("max-nearby-items", -1));
			spawner.setCustomHandlerId(section.getString("custom-handler", null));
			
			if(iconRaw != null){
				final ItemStack item = ItemUtils.parseItem(iconRaw);
				
				// An item without meta counts as a parse failure, and the icon is then simply not
				// set.
				if((item == null) || (item.getItemMeta() == null))
					Logger.log("Spawner with id \"" + id + "\": Failed to parse icon \"" + iconRaw + "\"", "Spawner");
				else
					spawner.setIcon(item);
			}
			
			// Bukkit returns an empty list for a missing key, so the spawner then gets an empty
			// array.
			if(droppingMaterialsRaw != null){
				final List<ItemStack> items = new ArrayList<>(droppingMaterialsRaw.size());
				
				for(String raw:droppingMaterialsRaw){
					final ItemStack item = ItemUtils.parseItem(raw);
					
					if((item == null) || (item.getItemMeta() == null))
						Logger.log("Spawner with id \"" + id + "\": Failed to parse dropped-material \"" + raw + "\"", "Spawner");
					else
						items.add(item);
				}
				
				// Only entries that parsed are kept; three entries with one bad one give an array
				// of two.
				spawner.setConfigDroppingMaterials(items.stream().toArray(ItemStack[]::new));
			}
			
			if(hologramRaw != null){
				final ItemStack item = ItemUtils.parseItem(hologramRaw);
				
				if((item == null) || (item.getItemMeta() == null))
					Logger.log("Spawner with id \"" + id + "\": Failed to parse hologram \"" + hologramRaw + "\"", "Spawner");
				else
					spawner.setHologramMaterial(item);
			}
			
			if(spawnSoundRaw != null){
				final Sound sound = AutoWearGiver.parseSound(spawnSoundRaw);
				
				if(sound != null)
					spawner.setSpawnSound(sound);
				else
					Logger.log("Spawner with id \"" + id + "\": Failed to parse spawn-sound", "Spawner");
			}
			
			if(spawnEffectRaw != null){
				String error = null;
				
				try{
					final VarParticle effect = VarParticle.newInstanceByName(spawnEffectRaw);
	
					// A null result is turned into an exception so that it goes through the same
					// logging path as a thrown parse error.
					if(effect == null)
						throw new IllegalStateException();
					
					spawner.setSpawnEffect(effect);
					
				}catch(Exception ex){
					// Exceptions without a message, such as the one thrown for a null result, get
					// a generic text.
					error = ex.getMessage() != null ? ex.getMessage() : "Failed to parse it (Unknown type?)";
				}
				
				if(error != null)
					Logger.log("Spawner with id \"" + id + "\" at \"spawn-effect\": " + error, "Spawner");
			}
			
			Registries.SPAWNERS.register(id, spawner);
		}
	}
	
	public static void save(){
		final YamlConfigurationDescriptor config = new YamlConfigurationDescriptor();
		
		config.addComment("########################");
		config.addComment("# Visit the wiki page for further info: https://docs.example/mbww2");
		config.addComment("########################");
		config.addEmptyLine();
		
		// Fields are read back through getters, so what is written reflects the current registry
		// state rather than the file last loaded.
		for(ItemSpawnerType spawner:Registries.SPAWNERS.getAll()){
			final ConfigurationSection section = config.createSection(spawner.getId());
			final List<String> droppingMaterial = Arrays.stream(spawner.getConfigDroppingMaterials()).map(item -> ItemUtils.toKey(item)).collect(Collectors.toList());
			
			section.set("name", spawner.getConfigName());
			section.set("icon", ItemUtils.toKey(spawner.getIcon()));
			section.set("dropping-materials", droppingMaterial);
			
			// Optional values are written only when set, so a later load falls back to its
			// defaults for them.
			if(spawner.getHologramMaterial() != null)
				section.set("hologram", ItemUtils.toKey(spawner.getHologramMaterial()));
			
			section.set("spawn-delay", spawner.getDropDuration());
			if(spawner.getSpawnSound() != null)
				section.set("spawn-sound", spawner.getSpawnSound().name());
			
			if(spawner.getSpawnEffect() != null)
				section.set("spawn-effect", spawner.getSpawnEffect().getName());
			
			section.set("spawn-radius", spawner.getSpawnRadius());
			section.set("tranquil", spawner.isTranquil());
			section.set("merging", spawner.isMerging());
			section.set("max-nearby-items", spawner.getMaxNearbyItems());
			
			if(spawner.getCustomHandlerId() != null)
				section.set("custom-handler", spawner.getCustomHandlerId());
			
			// The blank line separates each spawner section in the written file.
			config.addEmptyLine();
		}
		
		config.addEmptyLine();
		config.addComment("You're able to add custom spawners by simply copy & pasting the existing ones");
		config.addComment("Only make sure that there aren't multiple spawners with the same id");
		
		// The file is overwritten in full, and a write failure is only printed.
		try(Writer w = Files.newBufferedWriter(BedwarsGlobals.SPAWNERS.toPath(), StandardCharsets.UTF_8)){
			w.write(config.saveToString());
			
		}catch(IOException e){
			e.printStackTrace();
		}
	}

}
