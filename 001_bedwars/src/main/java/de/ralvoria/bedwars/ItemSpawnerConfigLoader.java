/*
 * Reads a legacy spawner file, turns each top-level tree into a Spawner2 stored in
 * Registries.dropTypes, and then deletes the file. Each tree starts from defaults: a stone icon, a
 * 10.0 delay, radius 0 and max-nearby-items -1. Its config entries override these, with keys
 * matched case-insensitively; unknown keys and non-config children are ignored. A bad value is
 * logged and the default stays. The id comes from an "id" entry or, failing that, from the colored
 * name, and a tree whose id is already taken is skipped.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;
import de.ralvoria.bedwars.tools.VarParticle;
import de.ralvoria.bedwars.tools.VarSound;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.inventory.ItemStack;

/**
 * Imports the legacy item spawner file into Registries.dropTypes, then deletes the file, so the
 * import happens at most once.
 */
@Deprecated
public class ItemSpawnerConfigLoader {

	/**
	 * The registry is emptied before the existence check, so it ends up empty whenever the legacy
	 * file is absent.
	 */
	public static void loadItemSpawners(){
		final ConfigManager file = new ConfigManager(DataFiles.legacySpawnersFile, false);

		Registries.dropTypes.clear();
		
		if(!file.exists()) return;
		
		file.load();
		
		for(Tree tree : file.getRootTree().getTreeChilds()){
			String name = tree.getName();
			String id = null;
			ItemStack icon = new ItemStack(Material.STONE);
			ItemStack item = null;
			ItemStack hologram = null;
			double delay = 10.0;
			VarSound spawnSound = null;
			VarParticle spawnEffect = null;
			int radius = 0;
			boolean tranquil = false;
			boolean merging = false;
			int maxNearbyItems = -1;
			String customHandlerId = null;
			
			// Entries apply in file order, so a later repeat of a key overwrites the earlier one.
			// The exception is color, which adds another prefix for each entry.
			for(Config conf : tree.getChilds()){
				if(conf.getType() == Config.TYPE_CONFIG){
					String check = conf.getName();
					String value = conf.getValue();
					
					if(check.equalsIgnoreCase("material")){
						final ItemStack parsed = ItemUtils.parseItem(value);
						
						if(parsed != null){
							// One parsed item is both the icon and the single dropped material.
							// Without a valid material the icon stays stone and no dropping
							// materials are set.
							icon = parsed;
							item = parsed;
						} else Logger.warn("The material '" + value + "' doesn't exists!", "Itemspawner");
						
					} else if(check.equalsIgnoreCase("custom")){
						customHandlerId = value;
						
					} else if(check.equalsIgnoreCase("spawndelay")){
						// The continue moves on to the next entry, so the 10.0 default delay is
						// kept.
						if(!NumberFormatter.isDouble(value)){
							Logger.warn("'" + value + "' is not a number!!", "Itemspawner");
							continue;
						}
						
						delay = Double.valueOf(value);
						
					} else if(check.equalsIgnoreCase("spawneffect")){
						// An unknown effect or sound name is ignored without a warning, and the
						// value stays null.
						final VarParticle effect = VarParticle.newInstanceByName(value);
						
						if(effect != null)
							spawnEffect = effect;
						
					} else if(check.equalsIgnoreCase("spawnsound")){
						final Sound sound = BukkitLookup.getSound(value);
						
						if(sound != null)
							spawnSound = VarSound.from(sound);

					} else if(check.equalsIgnoreCase("color")){
						final ChatColor col = TextUtil.parseChatColor(value);
						
						// ChatColor's string form is the section sign followed by the code, so
						// charAt(1) is the code character. For example, "§c" turns the name "Iron"
						// into "&cIron".
						if(col != null)
							name = "&" + col.toString().charAt(1) + name;
						else
							Logger.warn("'" + value + "' is not a valid color!", "Itemspawner");
						
						
					} else if(check.equalsIgnoreCase("radius")){
						if(!NumberFormatter.isInt(value)){
							Logger.warn("'" + value + "' is not a number!", "Itemspawner");
							continue;
						}
						
						radius = Integer.valueOf(value);
						
					} else if(check.equalsIgnoreCase("tranquil")){
						// The tranquil and merge flags accept only text that
						// NumberFormatter.isBooleanText allows; anything else is logged and leaves
						// the flag false.
						if(!NumberFormatter.isBooleanText(value)){
							Logger.warn("'" + value + "' is not a boolean!", "Itemspawner");
							continue;
						}
						
						tranquil = Boolean.valueOf(value);
						
					} else if(check.equalsIgnoreCase("merge")){
						if(!NumberFormatter.isBooleanText(value)){
							Logger.warn("'" + value + "' is not a boolean!", "Itemspawner");
							continue;
						}
						
						merging = Boolean.valueOf(value);
							
					} else if(check.equalsIgnoreCase("hologram")){
						final ItemStack parsed = ItemUtils.parseItem(value);
						
						if(parsed != null){
							hologram = parsed;
						} else Logger.warn("'" + value + "' is not an iteml!", "Itemspawner");
							
					} else if(check.equalsIgnoreCase("id")){
						// Only ids stored by earlier trees count as duplicates. A rejected id
						// leaves id null, so the name fallback below is tried instead.
						if(!Registries.dropTypes.containsKey(value)){
							id = value;
						} else Logger.warn("Failed to set id: Found duplicate '" + value + "'", "Itemspawner");
						
					} else if(check.equalsIgnoreCase("max-nearby-items")){
						if(!NumberFormatter.isInt(value)){
							Logger.warn("'" + value + "' is not a number!!", "Itemspawner");
							continue;
						}
						
						maxNearbyItems = Integer.valueOf(value);
					}
				}
			}
			
			if(id == null){
				// The fallback id is the name built into a message and stripped of color. If that
				// id is already taken, the whole tree is skipped.
				id = NumberFormatter.stripColor(MessageBuilder.ofString(name).done());
				
				if(Registries.dropTypes.containsKey(id)){
					Logger.warn("No id was given for \"" + id + "\" so we tried to create one via its name. Unfortunately it's already taken whereby it hasn't been added", "Itemspawner");
					continue;
				}
			}

			final Spawner2 spawner = new Spawner2(id, name, null);
			
			spawner.setIcon(icon);
			// Dropping materials are set only when a material parsed; otherwise the spawner keeps
			// whatever Spawner2 starts with.
			if(item != null)
				spawner.setConfigDroppingMaterials(new ItemStack[] { item });
			
			spawner.setHologramMaterial(hologram);
			spawner.setDropDuration(delay);
			spawner.setSpawnSound(spawnSound);
			spawner.setSpawnEffect(spawnEffect);
			spawner.setSpawnRadius(radius);
			spawner.setTranquil(tranquil);
			spawner.setMerging(merging);
			spawner.setMaxNearbyItems(maxNearbyItems);
			spawner.setCustomHandlerId(customHandlerId);

			// Storing under the resolved id is what lets later trees detect duplicates.
			Registries.dropTypes.store(id, spawner);
		}
		
        // Deletion runs after the loop, so skipped trees are not retried on a later load.
        file.getFile().delete(); // legacy config files are no longer used
	}
	
}
