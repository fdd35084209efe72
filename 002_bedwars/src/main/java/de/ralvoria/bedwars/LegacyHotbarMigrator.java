/*
 * Reads the spectator inventory file through ConfigManager and turns each child tree into a
 * SpectatorHotbarItem. Each item is stored in Registries.spectatorHotbarItems under its hotbar
 * slot, and the file is deleted afterwards. Old handler names are first rewritten to
 * SpectatorItemHandlerType ids. Entries with a missing, non-numeric or out-of-range slot, or with
 * a missing or unknown material, are logged and skipped without stopping the loop.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandlerType;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;

import org.bukkit.inventory.ItemStack;

@Deprecated
public class LegacyHotbarMigrator {

	public static void migrate(){
		final ConfigManager cmSpectator = new ConfigManager(BedwarsGlobals.spectatorInventoryCm2File, false);
		
		// The registry is cleared before the existence check, so when no file exists the hotbar
		// map is left empty rather than keeping earlier entries.
		Registries.spectatorHotbarItems.clear();
		
		if(!cmSpectator.exists())
			return;
		
		cmSpectator.load();
		
		for(Tree tree: cmSpectator.getRootTree().getTreeChilds()) {
			String handlerId = tree.getName();
			
			// The match ignores case, so "Leave" and "LEAVE" both map to the LEAVE handler id;
			// names outside these four cases keep their raw tree name.
			switch(handlerId.toLowerCase()) {
				case "tpto-player":
					handlerId = SpectatorItemHandlerType.VIEW_PLAYERS.getId();
					break;
				
				case "change-speed":
					handlerId = SpectatorItemHandlerType.CHANGE_SPEED.getId();
					break;
				
				case "leave":
					handlerId = SpectatorItemHandlerType.LEAVE.getId();
					break;
				
				case "leave-nextround":
					handlerId = SpectatorItemHandlerType.NEXT_ROUND.getId();
					break;
			}
			
			final Config
					slotConfig = tree.getConfigChild("slot"),
					materialConfig = tree.getConfigChild("material"),
					nameConfig = tree.getConfigChild("name");
			
			if(slotConfig == null || slotConfig.getValue() == null){
				Logger.log("Missing slot for handler '" + tree.getName() + "'", "spectator-inventory");
				continue;
			}
			
			if(!NumberUtil.isInt(slotConfig.getValue())){
				Logger.log("Slot for handler '" + tree.getName() + "' isn't a number", "spectator-inventory");
				continue;
			}
			
			// Accepted values are 0 to 8, one for each of the nine hotbar positions; for example
			// "9" or "-1" is logged and the entry is skipped.
			final int slot = Integer.valueOf(slotConfig.getValue());
			
			// check bounds
			if(slot < 0 || slot > 8){
				Logger.log("Slot for handler '" + tree.getName() + "' is out of bounds (must be between 0 and 8)", "spectator-inventory");
				continue;
			}
			
			if(materialConfig == null || materialConfig.getValue() == null){
				Logger.log("Missing material for handler '" + tree.getName() + "'", "spectator-inventory");
				continue;
			}
			
			final ItemStack item = ItemUtils.parseItem(materialConfig.getValue());
			
			if(item == null){
				Logger.log("Unknown material for handler '" + tree.getName() + "'", "spectator-inventory");
				continue;
			}
			
			// Without a name entry, the raw tree name is used as the display name.
			final String name = nameConfig == null || nameConfig.getValue() == null ? tree.getName() : nameConfig.getValue();
			// The id passed to the constructor loses its "bedwars:" prefix and has underscores
			// turned into dashes, so "bedwars:foo_bar" becomes "foo-bar".
			final SpectatorHotbarItem hotbarItem = new SpectatorHotbarItem(handlerId.replace("bedwars:", "").replace("_", "-"), slot, item, name);
			
			// Ids of the form "@undefined-<int>", such as "@undefined-3", are not assigned as
			// handler; "@undefined-x" is assigned, because its suffix isn't numeric.
			if(!handlerId.startsWith("@undefined-") || !NumberUtil.isInt(handlerId.replaceFirst("@undefined-", "")))
				hotbarItem.setHandlerId(handlerId);
			
			Registries.spectatorHotbarItems.put(slot, hotbarItem);
		}
		
		// After the file is deleted, later calls return at the exists() check.
		cmSpectator.getFile().delete();
	}
}
