/*
 * Builds a two-page upgrade shop whose page is chosen by the view's boolean data. False, the
 * default, shows the regular upgrades plus a button that reopens the shop with true. True shows
 * only the traps, with a back arrow that reopens with false. The main page is five rows high,
 * centers its items on row 1, draws a labeled separator on row 2 and fills queued trap slots with
 * 3 passed. The trap page is three rows high. The button icon is read from and written to the
 * layout's config section.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutHandler;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class TrapMenuLayout extends UpgradeShopLayoutBase {
	
	/**
	 * Template icon for the trap-menu button; it is replaced by the configured item when one is
	 * read.
	 */
	private ItemStack trapMenuIcon = ItemFactory.create(MaterialMapping.LADDER);
	
	@Override
	public void readConfigProperties(ConfigurationSection section){
		// The current icon is passed along as the default value for the key.
		this.trapMenuIcon = readItemStack(section, "trap-menu-icon", this.trapMenuIcon);
	}
	
	@Override
	public void writeConfigProperties(ConfigurationSection section){
		section.set("trap-menu-icon", ItemUtils.toKey(this.trapMenuIcon));
	}
	
	@Override
	public GUI build(UpgradeShopLayoutHandler.OpenEvent event) {
		final boolean isTrapMenuOpened = event.getData(false);
		final Player p = event.getPlayer();
		final ChestGUI gui = new ChestGUI(isTrapMenuOpened ? 3 : 5, event.getDefaultGUITitle());
		
		if (!isTrapMenuOpened) {
			final List<GUIItem> items = new ArrayList<>();
			
			for (UpgradeLevel upgradeLevel : event.getUpgradeLevels()) {
				if (upgradeLevel.isTrap())
					continue;
				
				// With false as data, a successful purchase refreshes with false and keeps the
				// buyer on the main page.
				items.add(event.build(upgradeLevel, false));
			}
			
			// Add trap menu button
			if (hasTrapLevels(event.getUpgradeLevels())) {
				// The icon is cloned so that naming the button leaves the configured template
				// untouched for later builds.
				ItemStack trapMenuButton = this.trapMenuIcon.clone();
				
				trapMenuButton = ItemUtils.setNameAndLore(trapMenuButton, MessageBuilder.ofConfig(Message.UpgradeShop_HyPixel_Traps_Menu_Button).done(p), ChatColor.GRAY);
				
				items.add(new GUIItem(trapMenuButton, (clicker, clickType, event1) -> event.refresh(true)));
			}
			
			for (GUIItem item : items)
				gui.addItem(item, AddItemCondition.within(0, 8, 1, 1));
			
			// Centering runs after every item is added, so it arranges the upgrades and the trap
			// button together.
			gui.formatRow(1, CenterFormat.CENTRALIZED);
			
			final AddItemCondition separatorItemCondition = AddItemCondition.within(0, 8, 2, 2);
			ItemStack separatorItem = ItemFactory.create(MaterialMapping.GRAY_STAINED_GLASS_PANE);
			
			separatorItem = ItemUtils.setNameAndLore(separatorItem, MessageBuilder.ofConfig(Message.UpgradeShop_HyPixel_Separator).done(p), ChatColor.GRAY);
			
			for (int i = 0; i < ChestGUI.WIDTH; i++)
				gui.addItem(separatorItem, separatorItemCondition);
			
			UpgradeShopOpener.fillQueuedTrapSlots(gui, p, 3);
		} else {
			for (UpgradeLevel upgradeLevel : event.getUpgradeLevels()) {
				if (!upgradeLevel.isTrap())
					continue;
				
				// Passing false here means a successful trap purchase reopens the main page, not
				// this trap page.
				gui.addItem(event.build(upgradeLevel, false), AddItemCondition.within(0, 8, 1, 1));
			}
			
			ItemStack backItem = ItemFactory.create(MaterialMapping.ARROW);
			
			backItem = ItemUtils.setNameAndLore(backItem, MessageBuilder.ofConfig(Message.UpgradeShop_HyPixel_Back_Button).done(p), ChatColor.GRAY);
			gui.setItem(new GUIItem(backItem, (clicker, clickType, event1) -> event.refresh(false)), 4, 2);
		}
		
		return gui;
	}
	
	/**
	 * Returns true at the first trap level found; an empty list gives false.
	 */
	private boolean hasTrapLevels(List<UpgradeLevel> levels) {
		for (UpgradeLevel upgradeLevel : levels)
			if (upgradeLevel.isTrap())
				return true;
		
		return false;
	}
}
