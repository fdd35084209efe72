/*
 * Builds the spectator hotbar in SpectatorItemRegistry.items from the spectator inventory config.
 * Each tree is named after an item handler identifier and holds slot, material and an optional
 * name. Trees with an unknown handler, or a missing or invalid slot or material, are skipped with
 * a warning. Without a file, setDefaults fills the registry with four items and saves them, and
 * load returns without reading the file back.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.SpectatorItemHandler;
import de.ralvoria.bedwars.SpectatorItemRegistry;
import de.ralvoria.bedwars.game.spectator.item.SpectatorItem;
import de.ralvoria.bedwars.game.spectator.item.SpectatorItemType;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.ItemUtil;

import org.bukkit.inventory.ItemStack;

public class SpectatorInventoryConfig {
	
	public static ConfigManager spectatorConfig = new ConfigManager(BedwarsUtil.spectatorInventoryFile, false);
	
	public static void load(){
		// The defaults stay in memory exactly as built; nothing is parsed in this run.
		if(!spectatorConfig.exists()){
			setDefaults();
			return;
		}
		
		spectatorConfig.load();
		
		for(Tree tree : spectatorConfig.getRootTree().getTreeChilds()){
			// The tree name is the handler identifier that save writes, so renaming a tree in the
			// file detaches it from its handler.
			SpectatorItemHandler handler = SpectatorItemRegistry.getHandler(tree.getName());
			
			if(handler == null){
				Logger.warn("Unknown item handler '" + tree.getName() + "'", "spectator-inventory");
				continue;
			}
			
			Config slot = tree.getConfigChild("slot"),
					material = tree.getConfigChild("material"),
					name = tree.getConfigChild("name");
			
			// Checks run in the order slot present, slot numeric, material present, material
			// known. The first failure logs a warning and skips the tree.
			if(slot == null || slot.getValue() == null){
				Logger.warn("Missing slot for handler '" + tree.getName() + "'", "spectator-inventory");
				continue;
			}
			
			if(!BedwarsUtil.isInteger(slot.getValue())){
				Logger.warn("Slot for handler '" + tree.getName() + "' isn't a number", "spectator-inventory");
				continue;
			}
			
			if(material == null || material.getValue() == null){
				Logger.warn("Missing material for handler '" + tree.getName() + "'", "spectator-inventory");
				continue;
			}
			
			ItemStack stack = ItemUtil.fromString(material.getValue());
			
			if(stack == null){
				Logger.warn("Unknown material for handler '" + tree.getName() + "'", "spectator-inventory");
				continue;
			}
			
			// Without a name entry, the handler identifier doubles as the item name.
			String itemName = name == null || name.getValue() == null ? tree.getName() : name.getValue();
			
			// load appends items without clearing the registry itself.
			SpectatorItemRegistry.items.add(new SpectatorItem(Integer.valueOf(slot.getValue()), stack, itemName, handler));
		}
		
		// The parsed tree is discarded; save rebuilds it from the registry.
		spectatorConfig.clear();
	}
	
	public static void save(){
		spectatorConfig.clear();
		
		spectatorConfig.addComment("#### IMPORTANT #### #");
		spectatorConfig.addComment("Names surrounded with % will be taken from the messages file.");
		spectatorConfig.addComment("Make sure when creating something new to remove the %!");
		spectatorConfig.addComment("################### #");
		spectatorConfig.addEmptyLine();
		
		for(SpectatorItem si : SpectatorItemRegistry.items){
			// Trees are keyed by handler identifier, the same string load passes to getHandler.
			Tree tree = new Tree(si.getHandler().getIdentifier(), spectatorConfig.getRootTree());
			
			tree.addConfigChild("slot", si.getSlot() + "");
			tree.addConfigChild("material", ItemUtil.toKeyString(si.getItem()));
			// The name is written as stored, so %...% keys from the defaults stay unresolved in
			// the file.
			tree.addConfigChild("name", si.getName());
			
			spectatorConfig.getRootTree().addChild(tree);
		}
		
		spectatorConfig.save();
	}
	
	private static void setDefaults(){
		SpectatorItemRegistry.items.clear();
		// Slots 0, 1, 7 and 8 hold the teleporter, speed change, next round and leave items.
		SpectatorItemRegistry.items.add(new SpectatorItem(0,
				ItemStackFactory.create(BedwarsMaterial.CLOCK), "%Spectator_Item_Teleporter%",
				SpectatorItemType.TPTO_PLAYER.getHandler()));
		SpectatorItemRegistry.items.add(new SpectatorItem(1,
				ItemStackFactory.create(BedwarsMaterial.ARROW), "%Spectator_Item_ChangeSpeed%",
				SpectatorItemType.CHANGE_SPEED.getHandler()));
		SpectatorItemRegistry.items.add(new SpectatorItem(7,
				ItemStackFactory.create(BedwarsMaterial.OAK_BOAT), "%Spectator_Item_NextRound%",
				SpectatorItemType.LEAVE_NEXTROUND.getHandler()));
		SpectatorItemRegistry.items.add(new SpectatorItem(8,
				ItemStackFactory.create(BedwarsMaterial.REDSTONE), "%Spectator_Item_Leave%",
				SpectatorItemType.LEAVE.getHandler()));
		
		save();
	}
}
