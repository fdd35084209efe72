/*
 * Lays out a six-row shop with regular upgrades on fixed left slots and traps on fixed right
 * slots. Each item gets a dye indicator one row below it, chosen from the player's state for that
 * upgrade. Queued trap slots are then filled with 5 passed as the position argument.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutHandler;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.ClickListener;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.List;

public class SplitTrapLayout extends UpgradeShopLayoutBase {

	/**
	 * Each side holds at most six items; further levels in a group are not shown.
	 */
	private final int[] leftSlots = new int[]{ 10, 11, 12, 28, 29, 30 };
	private final int[] rightSlots = new int[]{ 14, 15, 16, 32, 33, 34 };
	
	@Override
	public GUI build(UpgradeShopLayoutHandler.OpenEvent event){
		ChestGUI gui = new ChestGUI(6, event.getDefaultGUITitle());
		List<UpgradeLevel> levels = new ArrayList<>();
		List<UpgradeLevel> traps = new ArrayList<>();
		
		// Divide levels into 2 groups
		for(UpgradeLevel level : event.getUpgradeLevels()){
			if(level.isTrap())
				traps.add(level);
			else
				levels.add(level);
		}
		
		// Place items
		placeLevels(event, gui, levels, leftSlots);
		placeLevels(event, gui, traps, rightSlots);
		
		UpgradeShopOpener.fillQueuedTrapSlots(gui, event.getPlayer(), 5);
		
		return gui;
	}
	
	/**
	 * Levels are placed in list order, so the i-th level lands on slots[i] unless a special case
	 * shifts it, and its indicator goes ChestGUI.WIDTH slots later, directly underneath.
	 */
	private void placeLevels(UpgradeShopLayoutHandler.OpenEvent event, ChestGUI gui, List<UpgradeLevel> levels, int[] slots){
		int i = 0;

		for(UpgradeLevel level : levels){
			// limit on the amount of items per group
			if(slots.length == i)
				break;
			
			// Which indicator to display?
			int dyeDataValue = 0;
			
			// A state outside the three handled cases keeps dye index 0.
			switch(event.getUpgradeState(level.getUpgrade())){
			case NOT_UPGRADEABLE:
				dyeDataValue = 8;
				break;
				
			case UPGRADEABLE:
				dyeDataValue = 10;
				break;
			
			case MAXIMUM:
				dyeDataValue = 1;
				break;
			}
			
			// A lone item moves from the first to the second slot. In a four-item group the fourth
			// item moves from slots[3] to slots[4], for example from 28 to 29 on the left side.
			int slot = slots[i];
			
			// Special position for 1 item groups and 4 item groups
			if((i == 0 && levels.size() == 1) || (i == 3 && levels.size() == 4))
				slot = slots[i + 1];
			
			// place item
			gui.setItem(event.build(level), slot);
			
			// place indicator
			gui.setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.dyeByIndex(dyeDataValue)), " "), slot + ChestGUI.WIDTH, ClickListener.Silent.INSTANCE);
			
			i++;
		}
	}
}
