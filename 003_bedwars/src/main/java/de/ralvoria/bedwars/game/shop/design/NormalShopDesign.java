package de.ralvoria.bedwars.game.shop.design;

import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.api.gui.GUI;
import de.ralvoria.bedwars.game.shop.ShopGUIBuilder;
import de.ralvoria.bedwars.game.shop.ShopItem;
import de.ralvoria.bedwars.ShopPage2;
import de.ralvoria.bedwars.game.shop.ShopPrice;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.versions.Version;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class NormalShopDesign extends ShopDesign {

	/**
	 * A single shared stack is used for every cell of the separator row.
	 */
	private final ItemStack GLASS_CENTER = ItemUtil.withDisplayName(ItemStackFactory.create(BedwarsMaterial.BLUE_STAINED_GLASS_PANE), " ");

	@Override
	public ShopGUIBuilder open(OpenEvent event) {
		final ShopGUIBuilder builder = new ShopGUIBuilder(event);

		if (event.getOpen() != null) {
			// add "enchanted" color & set gui title to page name
			event.getOpen().setIcon(Version.getCurrent().addGlow(event.getOpen().getIcon()));
			builder.setTitle(event.getOpen().getDisplayName());
		}

		// add page items
		for (ShopPage2 page: event.getPages())
			builder.addItem(page);

		// add the shop items of the opened page
		if (event.getOpen() != null) {
			// add a seperator row
			builder.setHeight(builder.getHeight() + 1);

			for (int x = 0; x < 9; x++) // draw seperator row
				builder.setItemAt(GLASS_CENTER, x, builder.getHeight() - 1);

			// row above the seperator row
			int y = builder.getHeight() - 2;

			// put shop items
			for (int page = 0; page < (event.getOpen().getItems().size() + 8) / 9; page++) {
				final List<ShopItem> shopItems = new ArrayList<>();
				final int pageItemAmount = (event.getOpen().getItems().size() - page * 9 > 9 ? 9 : (event.getOpen().getItems().size() - page * 9));

				for (int i = 0; i < pageItemAmount; i++)
					shopItems.add(event.getOpen().getItems().get(i + page * 9));

				// add rows for the page
				builder.setHeight(builder.getHeight() + 2);

				// draw items of the page
				{
					// Before the first group, y is the row above the separator, so adding 2 lands
					// on the first new row.
					y += 2; // this is a reserved row for the price itemstack
					int x = 0;

					for (ShopItem shopItem: shopItems) {
						if (shopItem.getPrices().size() >= 2)
							// warn and only use first one
							Logger.warn("The Normal shop design only displays 1 price!", "Shop");
						else if (shopItem.getPrices().size() == 0)
							continue;

						final ShopPrice price = shopItem.getPrices().get(0);

						builder.setItemAt(
								ItemUtil.setAmount(price.getSpawner().getActualItemstack(), price.getAmount()),
								x,
								y);

						builder.setItemAt(shopItem, x, y + 1);

						x++;
					}
				}
			}
		}

		// center all the rows
		builder.centerYAll(GUI.CenterFormatType.Beautiful);

		return builder;
	}
}
