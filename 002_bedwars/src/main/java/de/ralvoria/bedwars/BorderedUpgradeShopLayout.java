/*
 * Builds a six-row chest menu for the upgrade shop. Non-trap levels go into one AddItemCondition
 * area and trap levels into another, a row of grey separator panes follows, and the queued traps
 * are added last through UpgradeShopGUI.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutHandler;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;

public class BorderedUpgradeShopLayout implements UpgradeShopLayoutHandler {

	@Override
	public GUI build(OpenEvent e){
		final ChestGUI gui = new ChestGUI(6, e.getDefaultGUITitle());

		// slots
		for(UpgradeLevel l:e.getUpgradeLevels()){
			final GUIItem btn = e.build(l);

			// The two areas differ only in their column range (1–3 or 5–7) and share rows 1–2, so
			// regular upgrades and traps sit side by side.
			if(!l.isTrap())
				gui.addItem(btn, AddItemCondition.within(1, 3, 1, 2));
			else
				gui.addItem(btn, AddItemCondition.within(5, 7, 1, 2));
		}

		// border
		{
			final AddItemCondition condition = AddItemCondition.within(0, 8, 3, 3);
			final ItemStack paneItem = ItemUtils.setNameAndLore(
					ItemBuilder.create(ItemType.GRAY_STAINED_GLASS_PANE),
					MessageBuilder.ofConfig(Message.UpgradeShop_HyPixel_Separator).done(e.getPlayer()),
					ChatColor.GRAY);

			// The pane is added nine times, once for each column in the 0–8 range of row 3, so it
			// fills that whole row.
			for(int i=0; i<9; i++)
				gui.addItem(paneItem, condition);
		}

		// trap queue
		UpgradeShopGUI.addQueuedTrapItems(gui, e.getPlayer(), 4);

		return gui;
	}
}
