/*
 * Builds a six-row upgrade shop in which regular upgrades fill columns 1 to 3 and traps fill
 * columns 5 to 7 of rows 1 to 2. A labeled glass-pane row follows, and then queued trap slots are
 * filled with 4 passed as the position argument.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutHandler;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MainUpgradeLayout extends UpgradeShopLayoutBase {
	
	@Override
	public GUI build(UpgradeShopLayoutHandler.OpenEvent event){
		final ChestGUI gui = new ChestGUI(6, event.getDefaultGUITitle());
		
		for (UpgradeLevel upgradeLevel : event.getUpgradeLevels()) {
			final GUIItem item = event.build(upgradeLevel);
			
			if(!upgradeLevel.isTrap()){
				final ItemStack itemStack = item.getItem();
				final ItemMeta itemMeta = itemStack.getItemMeta();
				
				// The Roman level is appended only for upgrades with more than one level; level 3
				// of a three-level upgrade gets " III".
				if (upgradeLevel.getUpgrade().getLevels().size() > 1)
					itemMeta.setDisplayName(itemMeta.getDisplayName() + " " + ConfigUtil.toRoman(upgradeLevel.getLevel()));
				
				ItemUtils.hideAttributes(itemMeta);
				
				// The stack size mirrors the level, so level 2 shows two items.
				itemStack.setAmount(upgradeLevel.getLevel());
				// Bukkit's getItemMeta returns a copy, so the name and hidden attributes only take
				// effect once the meta is written back here.
				itemStack.setItemMeta(itemMeta);
				
				gui.addItem(item, AddItemCondition.within(1, 3, 1, 2));
			}else
				gui.addItem(item, AddItemCondition.within(5, 7, 1, 2));
		}
		
		final AddItemCondition separatorItemCondition = AddItemCondition.within(0, 8, 3, 3);
		ItemStack separatorItem = ItemFactory.create(MaterialMapping.GRAY_STAINED_GLASS_PANE);
		Player p = event.getPlayer();
		
		separatorItem = ItemUtils.setNameAndLore(separatorItem, MessageBuilder.ofConfig(Message.UpgradeShop_HyPixel_Separator).done(p), ChatColor.GRAY);
		
		// One pane is added per column, so the single-row condition fills all of row 3.
		for(int i = 0; i < ChestGUI.WIDTH; i++)
			gui.addItem(separatorItem, separatorItemCondition);
		
		UpgradeShopOpener.fillQueuedTrapSlots(gui, p, 4);
		
		return gui;
	}
}
