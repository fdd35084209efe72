/*
 * Converts an item spawner config file into ItemSpawnerType entries in Registries.lobbyItems. The
 * registry is cleared first, then each top-level tree of the file becomes one spawner. Its plain
 * key/value children, with keys matched case-insensitively, overwrite preset defaults. Bad values
 * are logged and the default is kept. After every tree is handled the file is deleted, so a second
 * call finds no file and leaves the registry empty.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;
import de.ralvoria.bedwars.tools.VarParticle;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.inventory.ItemStack;

@Deprecated
public class ItemSpawnerLoader {
		
	public static void load(){
		final ConfigManager cfgm = new ConfigManager(BedwarsGlobals.itemSpawnerConfigFile, false);
		
		// Clearing happens before the existence check, so a missing file still empties the
		// registry.
		Registries.lobbyItems.clear();
		
		if(!cfgm.exists())
			return;

		cfgm.load();
		
		for(final Tree tree : cfgm.getRootTree().getTreeChilds()){
			String name = tree.getName();
			String id = null;
			// Defaults for keys a tree omits: a stone icon, a 10-unit spawn delay, radius 0, no
			// nearby-item limit marker (-1) and no sound, effect, hologram or custom handler.
			ItemStack icon = new ItemStack(Material.STONE);
			ItemStack dropMaterial = null;
			ItemStack hologramMaterial = null;
			double dropDuration = 10D;
			Sound spawnSound = null;
			VarParticle spawnEffect = null;
			int spawnRadius = 0;
			boolean tranquil = false;
			boolean merging = false;
			int maxNearbyItems = -1;
			String customHandler = null;
			
			for(final Config cfg : tree.getChilds()){
				// Nested trees and other non-value children are ignored.
				if(cfg.getType() != Config.TYPE_CONFIG)
					continue;
				
				final String cName = cfg.getName();
				final String info = cfg.getValue();
				
				if(cName.equalsIgnoreCase("material")){
					final ItemStack mat = ItemUtils.parseItem(info);

					// One "material" sets both the icon and the single drop material; a later
					// "material" key overrides an earlier one.
					if(mat != null)
						icon = dropMaterial = mat;
					else Logger.log("The material '"+info+"' doesn't exists!", "Itemspawner");
				}else if(cName.equalsIgnoreCase("custom")){
					customHandler = info;
				}else if(cName.equalsIgnoreCase("spawndelay")){
					if(NumberUtil.isDouble(info)){
						dropDuration = Double.valueOf(info);
					}else Logger.log("'"+info+"' is not a number!!", "Itemspawner");
				}else if(cName.equalsIgnoreCase("spawneffect")){
					final VarParticle effect = VarParticle.newInstanceByName(info);

					if(effect != null)
						spawnEffect = effect;
				}else if(cName.equalsIgnoreCase("spawnsound")){
					final Sound sound = ParseUtil.parseSound(info);

					if(sound != null)
						spawnSound = sound;
				}else if(cName.equalsIgnoreCase("color")){
					final ChatColor color = ParseUtil.parseChatColor(info);

					if(color != null)
						name = "&"+color.getChar()+name;
					else Logger.log("'"+info+"' is not a valid color!", "Itemspawner");
				}else if(cName.equalsIgnoreCase("radius")){
					if(NumberUtil.isInteger(info)){
						spawnRadius = Integer.valueOf(info);
					}else Logger.log("'"+info+"' is not a number!", "Itemspawner");
				}else if(cName.equalsIgnoreCase("tranquil")){
					if(NumberUtil.isBoolean(info)){
						tranquil = Boolean.valueOf(info);
					}else Logger.log("'"+info+"' is not a boolean!", "Itemspawner");
				}else if(cName.equalsIgnoreCase("merge")){
					if(NumberUtil.isBoolean(info)){
						merging = Boolean.valueOf(info);
					}else Logger.log("'"+info+"' is not a boolean!", "Itemspawner");
				}else if(cName.equalsIgnoreCase("hologram")){
					final ItemStack holo = ItemUtils.parseItem(info);
					
					if(holo != null)
						hologramMaterial = holo;
					else Logger.log("'"+info+"' is not an iteml!", "Itemspawner");
				}else if(cName.equalsIgnoreCase("id")){
					if(Registries.lobbyItems.containsKey(info)){
						Logger.log("Failed to set id: Found duplicate '"+info+"'", "Itemspawner");
						// This continue only skips the "id" entry, so id keeps any earlier value
						// or stays null and falls back to the name-based id below.
						continue;
					}

					id = info;
				}else if(cName.equalsIgnoreCase("max-nearby-items")){
					if(NumberUtil.isInteger(info)){
						maxNearbyItems = Integer.valueOf(info);
					}else Logger.log("'"+info+"' is not a number!!", "Itemspawner");
				}
			}
			
			if(id == null){
				// The fallback id is built from the name after colour prefixes were added,
				// rendered by MessageBuilder without a sender and then passed to formatId.
				id = NumberUtil.formatId(MessageBuilder.ofString(name).done((org.bukkit.command.CommandSender) null));

				if(Registries.lobbyItems.containsKey(id)){
					// Unlike an explicit duplicate id, a clashing derived id drops the whole
					// spawner.
					Logger.log("No id was given for \""+ id +"\" so we tried to create one via its name. Unfortunately it's already taken whereby it hasn't been added", "Itemspawner");
					continue;
				}
			}
			
			final ItemSpawnerType spawner = new ItemSpawnerType(id, name, null);
			
			spawner.setIcon(icon);
			// Without a valid material no drop materials are set, though the stone icon is still
			// applied.
			if(dropMaterial != null)
				spawner.setConfigDroppingMaterials(new ItemStack[]{ dropMaterial });

			spawner.setHologramMaterial(hologramMaterial);
			
			spawner.setDropDuration(dropDuration);
			spawner.setSpawnSound(spawnSound);
			spawner.setSpawnEffect(spawnEffect);
			spawner.setSpawnRadius(spawnRadius);
			spawner.setTranquil(tranquil);
			spawner.setMerging(merging);
			spawner.setMaxNearbyItems(maxNearbyItems);

			spawner.setCustomHandlerId(customHandler);
			
			// The duplicate check only sees spawners registered before this tree, so ids stay
			// unique within one load.
			Registries.lobbyItems.put(id, spawner);
		}

		// Deleting the file makes the conversion run once per file.
		cfgm.getFile().delete();
	}
	
}
