/*
 * Builds an upgrade grid that grows in height with the number of upgrades. Each item is added in
 * columns 1 to 7, and its dye indicator goes on a fixed run of slots starting at 19.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutHandler;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.ClickListener;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

public class StateGridLayout extends UpgradeShopLayoutBase {

	@Override
	public GUI build(UpgradeShopLayoutHandler.OpenEvent event) {
		ChestGUI gui = new ChestGUI(3, event.getDefaultGUITitle());
		int i = 0;
		int startSlot = 19;
		
		for (UpgradeLevel upgradeLevel : event.getUpgradeLevels()){
			// limit on the amount of items
			if(i > 13)
				break;
			
			// new line 
			if(i != 0 && i % 7 == 0){
				// After every seven items the GUI gains two rows and the indicator run moves by
				// 11, so item index 7 gets its indicator on slot 30 + 7 = 37.
				gui.setHeight(gui.getHeight() + 2);
				
				startSlot += 11;
			}
 
			int dyeDataValue = 0;
			
			switch(event.getUpgradeState(upgradeLevel.getUpgrade())){
			case NOT_UPGRADEABLE:
				dyeDataValue = 1;
				break;
				
			case UPGRADEABLE:
				dyeDataValue = 14;
				break;
			
			case MAXIMUM:
				dyeDataValue = 10;
				break;
			}
			
			// place item
			gui.addItem(event.build(upgradeLevel), AddItemCondition.within(1, 7, 1, 6));
			
			// place indicator
			gui.setItem(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.dyeByIndex(dyeDataValue)), " "), startSlot + i, ClickListener.Silent.INSTANCE);
			
			i++;
		}
		
		// One more row is added at the end. Up to seven items give four rows, and eight to
		// fourteen give six; items past the fourteenth are dropped.
		gui.setHeight(gui.getHeight() + 1);
		
		return gui;
	}
}
