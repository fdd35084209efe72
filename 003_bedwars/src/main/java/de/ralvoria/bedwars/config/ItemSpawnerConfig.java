/*
 * Reads item spawner definitions from the item spawner file into registered DropType objects, and
 * writes a default set when the file does not exist. load and loadSpawners lead to parseSpawners,
 * which clears the DropType registry, builds one DropType per top-level section of the file and
 * registers it, then sets loaded. When there is no file, createDefaults fills the registry with
 * bronze, iron and gold, and save writes the registry back to disk. findColor, findSound and
 * findEntityType resolve names leniently against the Bukkit enums.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.MBedwars;
import de.ralvoria.bedwars.api.VarParticle;
import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.game.DropType;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.versions.Version;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public class ItemSpawnerConfig {
	/**
	 * Single handle on the spawner file, reused by both parseSpawners and save.
	 */
	public static ConfigManager config = new ConfigManager(BedwarsUtil.itemSpawnersFile, false);
	/**
	 * Set to true at the end of every parseSpawners run, whether the file was read or the defaults
	 * were written; nothing here sets it back to false.
	 */
	public static boolean loaded = false; 
	
	public static void load(){
		ItemSpawnerConfig.loadSpawners(true);
	}
	
	/**
	 * With sync true the file is parsed at once on the calling thread. With false the parse is
	 * scheduled as a main-thread task one tick later, and nothing happens at all when
	 * MBedwars.getState() is not taskable.
	 */
	public static void loadSpawners(boolean sync){
		if(!sync){
			if(!MBedwars.getState().isTaskable())
				return;
			
			Bukkit.getScheduler().scheduleSyncDelayedTask(MBedwars.instance, new Runnable(){
				@Override
				public void run(){
					parseSpawners();
				}
			}, 1L);
		}else{
			parseSpawners();
		}
	}
	
	private static void parseSpawners(){
		// Clearing first makes a reload replace every type rather than add to the previous set, so
		// types that fail to parse simply disappear.
		DropType.clear();
		
		if(config.exists()){
			config.load();
			
			// Holds the type being built; it is registered only when an entry from a differently
			// named section arrives, or after the loop for the last section.
			DropType currentType = null;
			
			// Each child tree is one spawner, e.g. a section named iron with material and
			// spawndelay keys becomes one DropType named iron.
			for(Tree tree:config.getRootTree().getTreeChilds()){
				for(Config cfg:tree.getChilds()){
					// type 1: key/value entry
					if(cfg.getType() != Config.TYPE_CONFIG)
						continue;
					
					String spawneConfigName = tree.getName();
					String configName = cfg.getName();
					String configValue = cfg.getValue();
					
					// A new DropType starts on the first key/value entry of a section whose name
					// differs from the current one. A section with no key/value entries therefore
					// produces no type, and two adjacent sections with the same name feed a single
					// type.
					if(currentType == null || !currentType.getRealName().equals(spawneConfigName)){
						if(currentType != null && !currentType.getRealName().equals(spawneConfigName))
							DropType.register(currentType);
						
						currentType = new DropType();
						currentType.setName(spawneConfigName);
					}
					
					// Keys are compared ignoring case and unknown keys are skipped. A bad value
					// only logs a warning and leaves that property as the DropType constructor set
					// it.
					if(configName.equalsIgnoreCase("material")){
						ItemStack stack = ItemUtil.fromString(configValue);
							
						if(stack != null)
							currentType.setDropItem(stack);
						else
							Logger.warn("The material '" + configValue + "' doesn't exists!", "Itemspawner");
					}else if(configName.equalsIgnoreCase("custom")){
						currentType.setCustom(configValue);
					}else if(configName.equalsIgnoreCase("spawndelay")){
						if(BedwarsUtil.isDouble(configValue)){
							currentType.setSpawnDelay(Double.valueOf(configValue));
						}else{
							Logger.warn("'" + configValue + "' is not a number!!", "Itemspawner");
						}
					}else if(configName.equalsIgnoreCase("spawneffect")){
						VarParticle effect = null;
						
						// An unrecognized effect name is dropped without a warning, unlike a bad
						// material or color.
						if((effect = VarParticle.ofName(configValue)) != null)
							currentType.setVarParticle(effect);
					}else if(configName.equalsIgnoreCase("spawnsound")){
						Sound sound = null;
						
						// findSound also accepts the name without underscores, so both
						// block_wood_break and blockwoodbreak resolve; unknown sounds are ignored
						// silently.
						if((sound = findSound(configValue)) != null)
							currentType.setSound(sound);
					}else if(configName.equalsIgnoreCase("color")){
						ChatColor chatColor = findColor(configValue);
						
						if(chatColor != null)
							currentType.setChatColor(chatColor);
						else
							Logger.warn("'" + configValue + "' is not a valid color!", "Itemspawner");
					}else if(configName.equalsIgnoreCase("radius")){
						if(BedwarsUtil.isInteger(configValue)){
							currentType.setSpawnRadius(Integer.valueOf(configValue));
						}else{
							Logger.warn("'" + configValue + "' is not a number!", "Itemspawner");
						}
					}else if(configName.equalsIgnoreCase("tranquil")){
						if(BedwarsUtil.isBoolean(configValue)){
							currentType.setTranquil(Boolean.valueOf(configValue));
						}else{
							Logger.warn("'" + configValue + "' is not a boolean!", "Itemspawner");
						}
					}else if(configName.equalsIgnoreCase("merge")){
						if(BedwarsUtil.isBoolean(configValue)){
							currentType.setMerging(Boolean.valueOf(configValue));
						}else{
							Logger.warn("'" + configValue + "' is not a boolean!", "Itemspawner");
						}
					}else if(configName.equalsIgnoreCase("hologram")){
						ItemStack stack = ItemUtil.fromString(configValue);
						
						if(stack != null)
							currentType.setHologramItem(stack);
						else
							Logger.warn("'" + configValue + "' is not an iteml!", "Itemspawner");
					}else if(configName.equalsIgnoreCase("id")){
						// Only already registered types are searched, and the type being built is
						// not in the registry yet.
						if(DropType.getById(configValue) == null)
							currentType.setId(configValue);
						else
							Logger.warn("Failed to set ID: Found duplicate of ID '" + configValue + "'", "Itemspawner");
					}else if(configName.equalsIgnoreCase("max-nearby-items")){
						if(BedwarsUtil.isInteger(configValue))
							currentType.setMaxNearbyItems(Integer.valueOf(configValue));
						else
							Logger.warn("'" + configValue + "' is not a number!!", "Itemspawner");
					}
				}
			}
			
			// The last section is never followed by a name change, so it has to be registered
			// here.
			if(currentType != null)
				DropType.register(currentType);
		}else{
			// A missing file is replaced by the built-in defaults, which save writes to disk so
			// the next load reads them back.
			createDefaults();
			save();
		}
		
		loaded = true;
	}
	
	/**
	 * Rebuilds the whole file from the DropType registry: the old contents are cleared, a header
	 * comment is written, then one section per type keyed by getRealName.
	 */
	private static void save(){
		if(!config.exists())
			createDefaults();
		
		config.clear();
		config.addComment("Wiki Page: http://docs.example/index.php/Config_itemspawner");
		config.addComment("#### IMPORTANT #### #");
		config.addComment("Names surrounded with % will be taken from the messages file.");
		config.addComment("Make sure when creating something new to remove the %!");
		config.addComment("################### #");
		config.addEmptyLine();
		config.addEmptyLine();
		config.addComment("The names of the sounds in 1.9 or higher are different:");
		config.addComment("Iron: BLOCK_WOOD_BREAK");
		config.addComment("Gold: BLOCK_STONE_BREAK");
		config.addComment("In 1.8 or less:");
		config.addComment("Iron: DIG_WOOD");
		config.addComment("Gold: DIG_STONE");
		config.addEmptyLine();
		
		// Types without a name, drop item or color are skipped with a warning and so are absent
		// from the written file.
		for(DropType type:DropType.values()){
			if(type == null){
				Logger.warn("There was a issue while saving itemspawners: DropType can not be null!", "Itemspawner");
				continue;
			}
			
			if(type.getName() == null){
				Logger.warn("There was a issue while saving itemspawners: name can not be null!", "Itemspawner");
				continue;
			}
			
			if(type.getDropItem() == null){
				Logger.warn("There was a issue while saving itemspawners: material can not be null!", "Itemspawner");
				continue;
			}
			
			if(type.getChatColor() == null){
				Logger.warn("There was a issue while loading itemspawners: color can not be null!", "Itemspawner");
				continue;
			}
			
			if(type.getId() != null)
				config.addConfig(type.getRealName() + ".id", type.getId());
			
			// Material is stored as the lowercase material name plus durability, e.g. a brick
			// stack with durability 0 becomes brick:0, which parseSpawners later hands to
			// ItemUtil.fromString.
			if(type.getDropItem() != null)
				config.addConfig(type.getRealName() + ".material", type.getDropItem().getType().name().toLowerCase() + ":" + type.getDropItem().getDurability());
			
			if(type.getCustom() != null)
				config.addConfig(type.getRealName() + ".custom", type.getCustom());

			config.addConfig(type.getRealName() + ".spawndelay", type.getSpawnDelay());
			
			// A missing particle or sound is written as none rather than left out.
			if(type.getVarParticle() != null)
				config.addConfig(type.getRealName() + ".spawneffect", type.getVarParticle().getName().toLowerCase());
			else
				config.addConfig(type.getRealName() + ".spawneffect", "none");
			
			if(type.getSound() != null)
				config.addConfig(type.getRealName() + ".spawnsound", type.getSound().name().toLowerCase());
			else
				config.addConfig(type.getRealName() + ".spawnsound", "none");
			
			config.addConfig(type.getRealName() + ".color", type.getChatColor().name().toLowerCase());
			
			// Radius is written only when positive, tranquil and merge only when true, and
			// max-nearby-items only when zero or more, so unset values stay out of the file.
			if(type.getSpawnRadius() > 0)
				config.addConfig(type.getRealName() + ".radius", type.getSpawnRadius());
			
			if(type.isTranquil())
				config.addConfig(type.getRealName() + ".tranquil", type.isTranquil());
			
			if(type.isMerging())
				config.addConfig(type.getRealName() + ".merge", type.isMerging());
			
			if(type.getHologramItem() != null)
				config.addConfig(type.getRealName() + ".hologram", ItemUtil.toKeyString(type.getHologramItem()));
			
			if(type.getMaxNearbyItems() >= 0) 
				config.addConfig(type.getRealName() + ".max-nearby-items", type.getMaxNearbyItems());
		}
		
		config.save();
	}
	
	/**
	 * Replaces the registry with three types: bronze with no effect or sound, and iron and gold
	 * with a particle, a break sound and a block hologram. Sound names are chosen by server
	 * version because the Sound enum names differ between versions up to 8 and from 9 on.
	 */
	private static void createDefaults(){
		VarParticle redstoneEffect = VarParticle.ofName("MOBSPAWNER_FLAMES");
		
		DropType.clear();
		
		DropType type_bronze = new DropType("bronze", ItemStackFactory.create(BedwarsMaterial.BRICK), "%Spawner_Bronze%", 1.0, null, null, ChatColor.YELLOW);
		DropType type_iron = null; 
		DropType type_gold = null;
		
		if(Version.getCurrent().getVersionNumber() <= 8){
			type_iron = new DropType("iron", ItemStackFactory.create(BedwarsMaterial.IRON_INGOT), "%Spawner_Iron%", 15.0, VarParticle.PARTICLE_CLOUD, findSound("DIG_WOOD"), ChatColor.GRAY);
			type_gold = new DropType("gold", ItemStackFactory.create(BedwarsMaterial.GOLD_INGOT), "%Spawner_Gold%", 50.0, redstoneEffect, findSound("DIG_STONE"), ChatColor.GOLD);
		}else if(Version.getCurrent().getVersionNumber() >= 9){
			type_iron = new DropType("iron", ItemStackFactory.create(BedwarsMaterial.IRON_INGOT), "%Spawner_Iron%", 15.0, VarParticle.PARTICLE_CLOUD, findSound("BLOCK_WOOD_BREAK"), ChatColor.GRAY);
			type_gold = new DropType("gold", ItemStackFactory.create(BedwarsMaterial.GOLD_INGOT), "%Spawner_Gold%", 50.0, redstoneEffect, findSound("BLOCK_STONE_BREAK"), ChatColor.GOLD);
		}
		
		type_iron.setHologramItem(new ItemStack(Material.IRON_BLOCK));
		type_gold.setHologramItem(new ItemStack(Material.GOLD_BLOCK));
		
		DropType.register(type_bronze);
		DropType.register(type_iron);
		DropType.register(type_gold);
	}
	
	/**
	 * Matches by exact name ignoring case or by the name with underscores removed, so both
	 * dark_red and darkred give DARK_RED; returns null when nothing matches.
	 */
	public static ChatColor findColor(String s){
		for(ChatColor chatcolor:ChatColor.values())
			if(chatcolor.name().equalsIgnoreCase(s) || chatcolor.name().replace("_", "").equalsIgnoreCase(s))
				return chatcolor;
		
		return null;
	}
	
	public static Sound findSound(String s){	
		for(Sound sound:Sound.values())
			if(sound.name().equalsIgnoreCase(s) || sound.name().replace("_", "").equalsIgnoreCase(s))
				return sound;
		
		return null;
		
	}
	
	/**
	 * Also accepts the numeric type id as text, tested before the names for each constant; returns
	 * null when nothing matches.
	 */
	public static EntityType findEntityType(String input){
		for(EntityType type:EntityType.values())
			if(String.valueOf(type.getTypeId()).equals(input) || type.name().equalsIgnoreCase(input) || type.name().replace("_", "").equalsIgnoreCase(input))
				return type;
		
		return null;
	}
}
