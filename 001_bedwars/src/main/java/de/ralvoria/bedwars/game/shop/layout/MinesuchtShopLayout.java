package de.ralvoria.bedwars.game.shop.layout;

import de.ralvoria.bedwars.AbstractShopLayoutHandler;
import de.ralvoria.bedwars.ItemFactory;
import de.ralvoria.bedwars.ItemUtils;
import de.ralvoria.bedwars.MaterialMapping;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The pages framed by a glass row above and below; an opened page fills the chest up to six rows
 * with its items, their prices in the lore, centred in both directions.
 */
public class MinesuchtShopLayout extends AbstractShopLayoutHandler {

	@Override
	public GUI build(OpenEvent event){
		final ChestGUI gui = new ChestGUI(0, event.getSituationalGUITitle());
		final Player player = event.getPlayer();
		final ShopPage openPage = event.getOpenPage();
		final ItemStack emptySlot = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.GRAY_STAINED_GLASS_PANE), " ");

		// the opened page glows
		if(openPage != null)
			openPage.setIcon(ItemUtils.setGlow(openPage.getIcon(), true));

		// the top row is glass, so the pages start on the second row
		for(int x = 0; x < 9; x++)
			gui.addItem(emptySlot);

		for(ShopPage page : event.getPages())
			gui.addItem(event.build(page));

		for(int y = 1; y < gui.getHeight(); y++)
			gui.formatRow(y, CenterFormat.CENTRALIZED_EVEN);

		// the bottom row of glass
		gui.setHeight(gui.getHeight() + 1);

		for(int x = 0; x < 9; x++)
			gui.setItem(emptySlot, x, gui.getHeight() - 1);

		final int startRow = gui.getHeight();

		if(openPage != null && startRow < ChestGUI.MAX_HEIGHT){
			gui.setHeight(ChestGUI.MAX_HEIGHT);

			for(ShopItem item : event.getPageItems()){
				// the prices go into the lore
				final List<String> lore = new ArrayList<>(item.getPrices().size() + 1);

				lore.add("");

				for(ShopPrice price : item.getPrices()){
					final int amount = price.getAmount(player);

					lore.add(" " + amount + " " + price.getDisplayName(player, amount));
				}

				item.setIcon(ItemUtils.setLore(item.getIcon(), lore));
				gui.addItem(event.build(item), AddItemCondition.withinY(startRow, ChestGUI.MAX_HEIGHT));
			}

			// centred horizontally, then vertically
			for(int y = startRow; y < ChestGUI.MAX_HEIGHT; y++)
				gui.formatRow(y, CenterFormat.CENTRALIZED);

			for(int x = 0; x < ChestGUI.WIDTH; x++)
				formatColumn(gui, x, CenterFormat.CENTRALIZED, startRow, ChestGUI.MAX_HEIGHT - 1);
		}

		return gui;
	}

	/**
	 * Arranges the items of the column within the rows fromY to toY, both included.
	 */
	private static void formatColumn(ChestGUI gui, int x, CenterFormat format, int fromY, int toY){
		final List<GUIItem> columnItems = new ArrayList<>();

		for(int y = fromY; y <= toY; y++){
			final GUIItem item = gui.getItem(x, y);

			if(item != null)
				columnItems.add(item);
		}

		final int[] positions = format.getPositions(columnItems.size(), toY - fromY + 1);

		for(int y = fromY; y <= toY; y++)
			gui.setItem((GUIItem) null, x, y);

		for(int i = 0; i < positions.length; i++)
			gui.setItem(columnItems.get(i), x, fromY + positions[i]);
	}
}
