/*
 * Rebuilds the spectator hotbar items from the old spectator file. Each top-level tree becomes a
 * SpectatorHandler stored under its slot, and the file is deleted afterwards. Old handler names
 * are mapped to SpectatorItemHandlerType ids. Entries with a missing or non-numeric slot, a slot
 * outside 0 to 8, or a missing or unknown material are logged and skipped.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandlerType;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;

import org.bukkit.inventory.ItemStack;

@Deprecated
public class LegacySpectatorReader {

	public static void loadSpectatorItems(){
		final ConfigManager config = new ConfigManager(DataFiles.legacySpectatorFile, false);

		Registries.spectatorItems.clear();

		if(!config.exists())
			return;

		config.load();

		for(Tree tree: config.getRootTree().getTreeChilds()){
			String name = tree.getName();

			// translate names
			switch(name.toLowerCase()){
				case "tpto-player":
					name = SpectatorItemHandlerType.VIEW_PLAYERS.getId();
					break;
				case "change-speed":
					name = SpectatorItemHandlerType.CHANGE_SPEED.getId();
					break;
				case "leave":
					name = SpectatorItemHandlerType.LEAVE.getId();
					break;
				case "leave-nextround":
					name = SpectatorItemHandlerType.NEXT_ROUND.getId();
					break;
				default:
					break;
			}

			// load values
			Config
				configSlot = tree.getConfigChild("slot"),
				configMaterial = tree.getConfigChild("material"),
				configName = tree.getConfigChild("name");

			// parse
			if(configSlot == null || configSlot.getValue() == null){
				Logger.warn("Missing slot for handler '" + tree.getName() + "'", "spectator-inventory");
				continue;
			}else if(!NumberFormatter.isInt(configSlot.getValue())){
				Logger.warn("Slot for handler '" + tree.getName() + "' isn't a number", "spectator-inventory");
				continue;
			}

			final int slot = Integer.valueOf(configSlot.getValue());

			// Slots 0 to 8 are the nine hotbar positions; two entries with the same slot use the
			// same key in spectatorItems.
			if(slot < 0 || slot > 8){
				Logger.warn("Slot for handler '" + tree.getName() + "' is out of bounds (must be between 0 and 8)", "spectator-inventory");
				continue;
			}

			if(configMaterial != null && configMaterial.getValue() != null){
				ItemStack item = ItemUtils.parseItem(configMaterial.getValue());

				if(item == null){
					Logger.warn("Unknown material for handler '" + tree.getName() + "'", "spectator-inventory");
					continue;
				}

				// Without a name value, the tree's own key is used as the display name.
				final String displayName = configName == null || configName.getValue() == null ? tree.getName() : configName.getValue();
				// The first argument drops "bedwars:" and turns underscores into hyphens, so
				// "bedwars:a_b" becomes "a-b".
				final SpectatorHandler hotbarItem = new SpectatorHandler(name.replace("bedwars:", "").replace("_", "-"), slot, item, displayName);

				// The handler id is set unless the name is "@undefined-" followed by an integer,
				// so "@undefined-3" gets none.
				if(!name.startsWith("@undefined-") || !NumberFormatter.isInt(name.replaceFirst("@undefined-", "")))
					hotbarItem.setHandlerId(name);

				Registries.spectatorItems.store(slot, hotbarItem);
			}else
				Logger.warn("Missing material for handler '" + tree.getName() + "'", "spectator-inventory");
		}

		// finish
		config.getFile().delete();
	}

}
