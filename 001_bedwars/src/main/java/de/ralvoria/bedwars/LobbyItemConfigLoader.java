/*
 * Reads a legacy lobby item file, builds a LobbyItemImpl for each valid top-level tree, and groups
 * the items by hotbar slot in Registries.lobbyItems before deleting the file. Keys are matched
 * case-insensitively, and addcommand may repeat, with each value kept in order. A special handler
 * name is mapped to a LobbyItemHandlerType id, which is also reused without its namespace as the
 * item id. Items without a special handler get numbered custom ids.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandlerType;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Imports legacy lobby items into Registries.lobbyItems by hotbar slot, then deletes the legacy
 * file.
 */
@Deprecated
public class LobbyItemConfigLoader {

	public static void loadLobbyItems(){
		final ConfigManager file = new ConfigManager(DataFiles.legacyLobbyItemsFile, false);
		
		Registries.lobbyItems.clear();
		
		if(!file.exists())
			return;
		
		file.load();

		// Counts items without a special handler. It grows before validation, so a rejected item
		// still uses up its number; the first two such trees become custom-item-0 and
		// custom-item-1.
		int customCount = 0;

		for(Tree tree : file.getRootTree().getTreeChilds()){
			String name = tree.getName();
			int slot = -1;
			ItemStack material = null;
			String special = null;
			final List<String> commands = new ArrayList<>(0);
			
			for(Config conf : tree.getChilds()){
				if(conf.getType() == Config.TYPE_CONFIG){
					final String check = conf.getName();
					final String value = conf.getValue();
					
					if(check.equalsIgnoreCase("material")){
						final ItemStack parsed = ItemUtils.parseItem(value);
						
						if(parsed != null)
							material = parsed;
						else Logger.warn("Unknown material in LobbyConfig: " + value, "Lobby");
						
					} else if(check.equalsIgnoreCase("slot")){
						if(NumberFormatter.isInt(value))
							slot = Integer.valueOf(value);
						else
							Logger.warn("Number is not numeric in LobbyConfig: " + value, "Lobby");
						
					} else if(check.equalsIgnoreCase("special")){
						special = value;
						
					} else if(check.equalsIgnoreCase("addcommand"))
						commands.add(value);
				}
			}

			String id;

			if(special != null){
				// An unrecognised name falls through unchanged and is used as the handler id and,
				// after the replacements, as the item id.
				switch(special.toLowerCase()){
					case "leave":
						special = LobbyItemHandlerType.LEAVE.getId();
						break;
					case "selectteam":
						special = LobbyItemHandlerType.SELECT_TEAM.getId();
						break;
					case "votearena":
						special = LobbyItemHandlerType.VOTE_ARENA.getId();
						break;
					case "forcestart":
						special = LobbyItemHandlerType.FORCE_START.getId();
						break;
					case "achievements":
						special = LobbyItemHandlerType.VIEW_ACHIEVEMENTS.getId();
						break;
				}

				// the id doesn't contain the namespace
				id = special.replace("bedwars:", "");
				// A value shaped like "bedwars:a_b" becomes "a-b".
				id = id.replace("_", "-");

			} else {
				id = "custom-item-" + customCount;
				customCount += 1;
			}
			
			// A slot of -1 means the key was missing, and valid slots are 0 through 8. Only the
			// first failing check is logged, and the item is then skipped.
			if(slot == -1)
				Logger.warn(name + " does not have the \"slot\" config set", "Lobby");
			else if(slot < 0 || slot > 8)
				Logger.warn(name + " slot is out of bounds (must be between 0 and 8)", "Lobby");
			else if(material == null)
				Logger.warn(name + " does not have the \"material\" config set", "Lobby");
			else {
				final LobbyItemImpl citem = new LobbyItemImpl(id, slot, material, name);
				
				citem.setHandlerId(special);
				commands.forEach(citem::addCommand);
				
				addLobbyItem(citem);
			}
		}
		
        file.getFile().delete(); // legacy config files are no longer used
	}
	
	/**
	 * Several items may share a slot. The list for a slot is created on first use, and each item
	 * is appended to it.
	 */
	private static void addLobbyItem(LobbyItemImpl item){
		Registries.lobbyItems.update(item.getSlot(), cs -> {
			if(cs == null)
				cs = new ArrayList<>();
			
			cs.add(item);
			return cs;
		});
	}
	
}
