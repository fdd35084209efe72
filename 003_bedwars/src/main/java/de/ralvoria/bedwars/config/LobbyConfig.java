/*
 * Fills BedwarsUtil.lobbyItems with the lobby hotbar items from the lobby config. When that file
 * is missing, it uses five built-in items instead, writes them and reads them back. Each top-level
 * tree is one item named by its display name, and its material, slot, special and addcommand
 * entries are applied to the item found or created under that name. save writes the same tree
 * layout that load parses, so the two must stay in step.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.game.LobbyItem;
import de.ralvoria.bedwars.game.LobbyItem.LobbySpecialAction;
import de.ralvoria.bedwars.game.LobbyItem.LobbySpecialType;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.ItemUtil;

import org.bukkit.inventory.ItemStack;

public class LobbyConfig {
	
	public static ConfigManager lobbyConfig = new ConfigManager(BedwarsUtil.lobbyFile, false);
	
	public static void load(){
		if(lobbyConfig.exists()){
			lobbyConfig.load();
			
			// Cleared before parsing so a reload does not keep items that were removed from the
			// file.
			BedwarsUtil.lobbyItems.clear();
			
			for(Tree tree : lobbyConfig.getRootTree().getTreeChilds()){
				// The tree name may contain %...% message keys and is turned into the shown
				// display name. That display name is also the lookup key passed to
				// getLobbyItemByName.
				String itemName = MessageBuilder.fromString(tree.getName()).done(null);
				
				for(Config c : tree.getChilds()){
					// only plain key-value entries
					if(c.getType() != Config.TYPE_CONFIG)
						continue;
					
					String key = c.getName(), value = c.getValue();
					// Looked up for each entry: the first entry of a tree creates the item, and
					// later entries of the same tree find it by name and modify it.
					LobbyItem item = BedwarsUtil.getLobbyItemByName(itemName);
					
					if(item == null){
						// A new name starts as a clay item in slot 9; material and slot entries
						// then overwrite these starting values.
						ItemStack stack = ItemStackFactory.create(BedwarsMaterial.CLAY);
						
						stack = ItemUtil.withDisplayName(stack, itemName);
						item = new LobbyItem(9, stack);
						BedwarsUtil.lobbyItems.add(item);
					}
					
					if(key.equalsIgnoreCase("material")){
						// On an unknown material the item keeps its previous stack and a warning
						// is logged.
						ItemStack stack = ItemUtil.fromString(value);
						
						if(stack != null){
							stack = ItemUtil.withDisplayName(stack, itemName);
							item.setItemStack(stack);
						}else
							Logger.warn("Unknown material in LobbyConfig: "+value, "Lobby");
					}else if(key.equalsIgnoreCase("slot")){
						// A non-numeric slot leaves the item's current slot unchanged.
						if(BedwarsUtil.isInteger(value))
							item.setSlot(Integer.valueOf(value));
						else
							Logger.warn("Number is not numeric in LobbyConfig: "+value, "Lobby");
					}else if(key.equalsIgnoreCase("special")){
						// A value matching a known special type selects that type. Any other text
						// becomes a Custom action that carries the raw value.
						if(LobbySpecialType.fromName(value) != null)
							item.setSpecialAction(new LobbySpecialAction(LobbySpecialType.fromName(value)));
						else
							item.setSpecialAction(new LobbySpecialAction(LobbySpecialType.Custom, value));
					}else if(key.equalsIgnoreCase("addcommand")){
						// This key can repeat; each addcommand line appends one more command to
						// the item.
						item.addCommand(value);
					}
				}
			}
		}else{
			// Defaults for a missing file. After save writes them, load runs again and takes the
			// file branch, so the final list is built from the written file.
			BedwarsUtil.lobbyItems.clear();
			
			// first time loading or deleted config
			ItemStack achie = ItemStackFactory.create(BedwarsMaterial.NETHER_STAR);
			achie = ItemUtil.withDisplayName(achie, "%Lobby_Item_Achievements%");
			
			ItemStack selectTeam = ItemStackFactory.create(BedwarsMaterial.LEATHER_BOOTS);
			selectTeam = ItemUtil.withDisplayName(selectTeam, "%Lobby_Item_SelectTeam%");
			
			ItemStack voteArena = ItemStackFactory.create(BedwarsMaterial.RED_BED_ITEM);
			voteArena = ItemUtil.withDisplayName(voteArena, "%Lobby_Item_VoteArena%");
			
			ItemStack forceStart = ItemStackFactory.create(BedwarsMaterial.CLOCK);
			forceStart = ItemUtil.withDisplayName(forceStart, "%Lobby_Item_ForceStart%");
			
			ItemStack leave = ItemStackFactory.create(BedwarsMaterial.REDSTONE);
			leave = ItemUtil.withDisplayName(leave, "%Lobby_Item_Leave%");
			
			BedwarsUtil.lobbyItems.add(new LobbyItem(0, achie, new LobbySpecialAction(LobbySpecialType.Achievements)));
			BedwarsUtil.lobbyItems.add(new LobbyItem(1, selectTeam, new LobbySpecialAction(LobbySpecialType.SelectTeam)));
			BedwarsUtil.lobbyItems.add(new LobbyItem(1, voteArena, new LobbySpecialAction(LobbySpecialType.VoteArena)));
			BedwarsUtil.lobbyItems.add(new LobbyItem(4, forceStart, new LobbySpecialAction(LobbySpecialType.ForceStart)));
			BedwarsUtil.lobbyItems.add(new LobbyItem(8, leave, new LobbySpecialAction(LobbySpecialType.Leave)));
			
			save();
			load();
		}
	} 
	
	private static void save(){
		lobbyConfig.clear();
		lobbyConfig.addComment("Wiki Page: http://wiki.example/index.php/Config_lobby");
		lobbyConfig.addComment("#### IMPORTANT #### #");
		lobbyConfig.addComment("Names surrounded with % will be taken from the messages file.");
		lobbyConfig.addComment("Make sure when creating something new to remove the %!");
		lobbyConfig.addComment("################### #");
		lobbyConfig.addEmptyLine();
		
		for(LobbyItem item : BedwarsUtil.lobbyItems){
			// The display name goes through EntityUtil.untranslate before it is used as the tree
			// name, which load later reads back through MessageBuilder.
			String name = EntityUtil.untranslate(item.getItemStack().getItemMeta().getDisplayName());
			
			// Dotted keys such as name.material group each item's entries under one tree named
			// after the item.
			lobbyConfig.addConfig(name+".material", ItemUtil.toKeyString(item.getItemStack()));
			lobbyConfig.addConfig(name+".slot", item.getSlot());
			if(item.getSpecialAction() != null)
				lobbyConfig.addConfig(name+".special", item.getSpecialAction().getName());
			
			// One addcommand entry is written per command, matching the repeatable key that load
			// reads.
			for(String command : item.getCommands())
				lobbyConfig.addConfig(name+".addcommand", command);
		}
		
		lobbyConfig.save();
	}
}
