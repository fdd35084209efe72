/*
 * Builds the upgrade shop chest in one of two views, picked by a boolean read from the layout data
 * with false as the default. The main view shows the non-trap upgrades in row 1, a button into the
 * trap view when any trap level is offered, a separator in row 2 and the team's trap queue in row
 * 3. The trap view shows the trap upgrades in row 1 and a back button. Both buttons switch views
 * by calling event.refresh with the opposite flag, which reopens the shop with that flag as its
 * layout data.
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
import org.bukkit.inventory.ItemStack;

public class ChestUpgradeShopLayoutHandler implements UpgradeShopLayoutHandler {
	
	@Override
	public GUI build(OpenEvent event){
		final boolean traps = event.getData(false);
		// The trap view needs rows 0 to 2 only, while the main view uses rows 0 to 3, so it gets 5
		// rows.
		final ChestGUI gui = new ChestGUI(traps ? 3 : 5, event.getDefaultGUITitle());
		
		if(!traps){
			// Items are collected first so that the trap button lands after every upgrade before
			// the row is centered.
			final List<GUIItem> items = new ArrayList<>();
			
			// add non traps
			for(UpgradeLevel level:event.getUpgradeLevels()){
				if(!level.isTrap()){
					final GUIItem item = event.build(level, false);
					items.add(item);
				}
			}
			
			// add traps menu button / if traps availeble
			if(hasTrapLevel(event.getUpgradeLevels())){
				final ItemStack stack = ItemUtils.setNameAndLore(
						ItemBuilder.create(ItemType.LEATHER),
						MessageBuilder.ofConfig(Message.UpgradeShop_HyPixel_Traps_Menu_Button).done(event.getPlayer()),
						ChatColor.GRAY
				);
				final GUIItem item = new GUIItem(stack, (player, slot, clickType) -> {
					event.refresh(true);
				});
				
				items.add(item);
			}
			
			// Each add is limited to columns 0 to 8 of row 1.
			for(GUIItem i:items)
				gui.addItem(
							i,
							AddItemCondition.within(0, 8, 1, 1)
				);
			
			gui.formatRow(1, CenterFormat.CENTRALIZED_EVEN);

			
			// Row 2 holds nothing but the separator, so nine copies fill all of its columns.
			final AddItemCondition cnd = AddItemCondition.within(0, 8, 2, 2);
			
			
			// seperator
			ItemStack stack = ItemUtils.setNameAndLore(
					ItemBuilder.create(ItemType.GRAY_STAINED_GLASS_PANE),
					MessageBuilder.ofConfig(Message.UpgradeShop_HyPixel_Separator).done(event.getPlayer()),
					ChatColor.GRAY
			);
			
			for(int i = 0; i < 9; i++)
				gui.addItem(
						stack,
						cnd
				);

			// The 3 is the row index, which puts the queue row below the separator.
			UpgradeShopGUI.addQueuedTrapItems(gui, event.getPlayer(), 3);
		}else{
			for(UpgradeLevel level:event.getUpgradeLevels()){
				if(level.isTrap()){
					final GUIItem item = event.build(level, false);
					
					gui.addItem(
							item,
							AddItemCondition.within(0, 8, 1, 1)
					);
				}
			}
			
			// create back button
			ItemStack stack = ItemUtils.setNameAndLore(
					ItemBuilder.create(ItemType.ARROW),
					MessageBuilder.ofConfig(Message.UpgradeShop_HyPixel_Back_Button).done(event.getPlayer()),
					ChatColor.GRAY
			);
			
			GUIItem item = new GUIItem(stack, (player, slot, clickType) -> {
				event.refresh(false);
			});
			
			// Column 4 of row 2 is the middle of the last row in the 3-row view.
			gui.setItem(item, 4, 2);
		}
		
		return gui;
	}
	
	/**
	 * Returns true at the first trap level and false for an empty list, which hides the trap
	 * button when no trap can be bought.
	 */
	private boolean hasTrapLevel(List<UpgradeLevel> levels){
		for(UpgradeLevel level:levels){
			if(level.isTrap())
				return true;
		}
		
		return false;
	}
}
