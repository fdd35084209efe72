/*
 * Builds a chest menu that places at most 14 upgrade levels within a grid area and puts a coloured
 * dye pane for each one in a lower row to show its upgrade state. The menu starts at 3 rows, grows
 * by 2 when the eighth level is reached, and gains 1 more row at the end.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutHandler;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

public class GridUpgradeShopLayout implements UpgradeShopLayoutHandler {

	@Override
	public GUI build(OpenEvent e){
		final ChestGUI gui = new ChestGUI(3, e.getDefaultGUITitle());
		int index = 0;
		// Each pane goes to slot bottomIndex + index. Levels 0–6 land on slots 19–25; from level 7
		// on, bottomIndex is 30, so level 7 lands on 37 and level 13 on 43.
		int bottomIndex = 19;

		for(UpgradeLevel l:e.getUpgradeLevels()){
			// Stops after index 13, which caps the menu at 14 levels.
			if(index > 13)
				break;

			if(index != 0 && index % 7 == 0){
				gui.setHeight(gui.getHeight() + 2);
				bottomIndex += 11;
			}

			// oben
			int dyeColor = 0;

			switch(e.getUpgradeState(l.getUpgrade())){
				case NOT_UPGRADEABLE:
					dyeColor = 1;
					break;
				case UPGRADEABLE:
					dyeColor = 14;
					break;
				case MAXIMUM:
					dyeColor = 10;
					break;
			}

			gui.addItem(e.build(l), AddItemCondition.within(1, 7, 1, 6));

			// unten
			gui.setItem(
					ItemUtils.setDisplayName(ItemBuilder.create(ItemType.fromDyeData(dyeColor)), " "),
					bottomIndex + index);

			index += 1;
		}

		// The final row gives 4 rows for up to seven levels and 6 rows for eight or more.
		gui.setHeight(gui.getHeight() + 1);

		return gui;
	}
}
