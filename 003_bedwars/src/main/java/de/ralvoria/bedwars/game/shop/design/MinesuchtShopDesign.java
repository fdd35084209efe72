package de.ralvoria.bedwars.game.shop.design;

import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.api.gui.GUI;
import de.ralvoria.bedwars.game.shop.ShopGUIBuilder;
import de.ralvoria.bedwars.game.shop.ShopItem;
import de.ralvoria.bedwars.ShopPage2;
import de.ralvoria.bedwars.game.shop.ShopPrice;
import de.ralvoria.bedwars.game.shop.SimpleShopGUIBuilder;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.versions.Version;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class MinesuchtShopDesign extends ShopDesign {

	@Override
	public SimpleShopGUIBuilder open(OpenEvent event) {
		final ShopGUIBuilder builder = new ShopGUIBuilder(event);

		// Changes the open page's icon itself, so the glow is written onto that page object.
		if (event.getOpen() != null)
			// add "enchanted" color
			event.getOpen().setIcon(Version.getCurrent().addGlow(event.getOpen().getIcon()));

		// the seperator item
		final ItemStack emptySlot = ItemUtil.withDisplayName(ItemStackFactory.create(BedwarsMaterial.GRAY_STAINED_GLASS_PANE), " ");

		// Nine items fill the first row, so the pages start on row 1.
		for (int x = 0; x < 9; x++) // draw the top row
			builder.addItem(emptySlot);

		for (ShopPage2 page: event.getPages()) // add the page
			builder.addItem(page);

		// center the pages in the gui
		for (int y = 1; y < builder.getHeight(); y++)
			builder.centerAtY(y, GUI.CenterFormatType.Normal);

		builder.setHeight(builder.getHeight() + 1);

		for (int x = 0; x < 9; x++) // draw the bottom row
			builder.setItemAt(emptySlot, x, builder.getHeight() - 1);

		final int startRow = builder.getHeight();

		// draw shop items page
		if (event.getOpen() != null) {
			builder.setHeight(6); // make gui larger

			// Content starts two thirds of the way through the rows that are left. With startRow 3
			// that gives (int)(3/1.5) = 2, so the item flag limits y to that row or below.
			final int contentStartRow = (int) ((6 - startRow) / 1.5f);

			for (ShopItem shopItem: event.getOpen().getItems()) { // list all prices in the item lore

				// set item lore -> prices
				{
					// The lore begins with a blank line, followed by one line per price.
					final List<String> lore = new ArrayList<>(shopItem.getPrices().size());

					lore.add("");
					for (ShopPrice price: shopItem.getPrices()) {
						lore.add(
								price.getSpawner().getChatColor() + " " +
										price.getPrice(event.getPlayer()) + " " +
										price.getSpawner().getName());
					}

					shopItem.setIcon(ItemUtil.setLore(shopItem.getIcon(), lore));
				}

				// add item
				builder.addItem(shopItem, GUI.AddItemFlag.createWithinY(contentStartRow, 6));
			}

			// center them horizontally
			for (int y = contentStartRow; y < 6; y++)
				builder.centerAtY(y, GUI.CenterFormatType.Beautiful);

			// center columns vertically
			for (int x = 0; x < 9; x++)
				builder.centerAtX(x, GUI.CenterFormatType.Beautiful, startRow, 6);
		}

		return builder;
	}
}
