/*
 * Builds a chest shop GUI in which the pages sit between two rows of gray panes. When a page is
 * open, its icon glows, the GUI grows to six rows and the page's items fill the rows below, each
 * with all its prices in its lore. Those rows are then centered, and formatColumn centers every
 * column vertically, moving only items that are already placed.
 */
package de.ralvoria.bedwars.game.shop.layout;

import de.ralvoria.bedwars.MaterialMapping;
import de.ralvoria.bedwars.ItemFactory;
import de.ralvoria.bedwars.AbstractShopLayoutHandler;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;
import de.ralvoria.bedwars.ItemUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class MinesuchtShopLayout extends AbstractShopLayoutHandler {

	@Override
	public GUI build(OpenEvent event) {
		final ChestGUI builder = new ChestGUI(0, event.getSituationalGUITitle());

		if (event.getOpenPage() != null)
			// add "enchanted" color
			event.getOpenPage().setIcon(ItemUtils.setGlow(event.getOpenPage().getIcon(), true));

		// the seperator item
		final ItemStack emptySlot = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.GRAY_STAINED_GLASS_PANE), " ");

		for (int x = 0; x < ChestGUI.WIDTH; x++) // draw the top row
			builder.addItem(emptySlot);

		for (ShopPage page: event.getPages()) // add the page
			builder.addItem(event.build(page));

		// center the pages in the gui
		for (int y = 1; y < builder.getHeight(); y++)
			builder.formatRow(y, CenterFormat.CENTRALIZED_EVEN);

		// Adds the row that the bottom separator fills.
		builder.setHeight(builder.getHeight() + 1);

		for (int x = 0; x < ChestGUI.WIDTH; x++) // draw the bottom row
			builder.setItem(emptySlot, x, builder.getHeight() - 1);

		// The first row below the bottom separator.
		final int startRow = builder.getHeight();

		// draw shop items page
		if (event.getOpenPage() != null) {
			builder.setHeight(6); // make gui larger

			// For example, startRow 3 gives (6 - 3) / 1.5 = 2 after the cast, and startRow 4 gives
			// 1.
			final int contentStartRow = (int) ((6 - startRow) / 1.5f);

			for (ShopItem shopItem: event.getPageItems()) { // list all prices in the item lore

				// set item lore -> prices
				{
					// Every price is listed, one per line, after an empty line.
					final List<String> lore = new ArrayList<>(shopItem.getPrices().size());

					lore.add("");
					for (ShopPrice price: shopItem.getPrices()) {
						lore.add(
								" " +
										price.getAmount(event.getPlayer()) + " " +
										price.getDisplayName(event.getPlayer(), price.getAmount(event.getPlayer())));
					}

					shopItem.setIcon(ItemUtils.setLore(shopItem.getIcon(), lore));
				}

				// add item
				builder.addItem(event.build(shopItem), AddItemCondition.withinY(contentStartRow, 5));
			}

			// center them horizontally
			for (int y = contentStartRow; y < 6; y++)
				builder.formatRow(y, CenterFormat.CENTRALIZED);

			// center columns vertically
			for (int x = 0; x < ChestGUI.WIDTH; x++)
				formatColumn(builder, x, CenterFormat.CENTRALIZED, startRow, 5);
		}

		return builder;
	}

	/**
	 * Arranges the items of the column within the rows fromY to toY, both included.
	 */
	private static void formatColumn(ChestGUI gui, int x, CenterFormat format, int fromY, int toY) {
		// Keeps the column's items in top-to-bottom order and leaves out empty slots.
		final List<GUIItem> columnItems = new ArrayList<>();

		for (int y = fromY; y <= toY; y++) {
			final GUIItem item = gui.getItem(x, y);

			if (item != null)
				columnItems.add(item);
		}

		// Gives offsets from fromY for that many items in a span of toY - fromY + 1 rows; rows 3
		// to 5, for example, make a span of 3.
		final int[] positions = format.getPositions(columnItems.size(), toY - fromY + 1);

		// The whole span is cleared first, so no item is left both at its old place and at its new
		// one.
		for (int y = fromY; y <= toY; y++)
			gui.setItem((GUIItem) null, x, y);

		for (int i = 0; i < positions.length; i++)
			gui.setItem(columnItems.get(i), x, fromY + positions[i]);
	}
}
