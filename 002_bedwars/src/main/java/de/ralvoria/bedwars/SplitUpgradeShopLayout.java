/*
 * Builds a six-row chest menu that splits upgrade levels into regular ones on the left and traps
 * on the right. Each side takes at most six levels in two rows of three, with a coloured state
 * pane directly below each level, and the queued traps are then added through UpgradeShopGUI.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutHandler;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.List;

public class SplitUpgradeShopLayout implements UpgradeShopLayoutHandler {

	/**
	 * Slot indexes in a 9-wide chest: 10–12 and 28–30 are columns 1–3 of rows 1 and 3, and 14–16
	 * and 32–34 are columns 5–7; rows 2 and 4 hold the panes.
	 */
	private final int[] leftSlots, rightSlots;

	public SplitUpgradeShopLayout(){
		leftSlots = new int[]{
				10, 11, 12,
				28, 29, 30
		};
		rightSlots = new int[]{
				14, 15, 16,
				32, 33, 34
		};
	}

	@Override
	public GUI build(OpenEvent e){
		final ChestGUI gui = new ChestGUI(6, e.getDefaultGUITitle());

		final List<UpgradeLevel> normal = new ArrayList<>(), traps = new ArrayList<>();

		for(UpgradeLevel l:e.getUpgradeLevels()){
			if(l.isTrap())
				traps.add(l);
			else
				normal.add(l);
		}

		// fill
		fillSlots(e, gui, normal, leftSlots);
		fillSlots(e, gui, traps, rightSlots);

		// trap queue
		UpgradeShopGUI.addQueuedTrapItems(gui, e.getPlayer(), 5);

		return gui;
	}

	private void fillSlots(OpenEvent e, ChestGUI gui, List<UpgradeLevel> list, int[] slots){
		int index = 0;

		for(UpgradeLevel l:list){
			// Stops when every slot is used.
			if(slots.length == index)
				break;

			int color = 0;

			switch(e.getUpgradeState(l.getUpgrade())){
				case NOT_UPGRADEABLE:
					color = 8;
					break;
				case UPGRADEABLE:
					color = 10;
					break;
				case MAXIMUM:
					color = 1;
					break;
			}

			int slot = slots[index];

			// A lone level moves to the middle slot (11 instead of 10), and the fourth of exactly
			// four levels moves from 28 to 29, centring it under the first row.
			if((index == 0 && list.size() == 1) // one
					|| (index == 3 && list.size() == 4)) // four
				slot = slots[index + 1];

			gui.setItem(e.build(l), slot);

			// Adding 9 puts the pane in the same column one row down, so slot 11 gets its pane at
			// 20.
			gui.setItem( // state pane in the row below
					ItemUtils.setDisplayName(ItemBuilder.create(ItemType.fromDyeData(color)), " "),
					slot + 9);

			index += 1;
		}
	}
}
