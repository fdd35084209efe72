package de.ralvoria.bedwars.game.shop.layout;

import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.MaterialMapping;
import de.ralvoria.bedwars.ItemFactory;
import de.ralvoria.bedwars.AbstractShopLayoutHandler;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;
import de.ralvoria.bedwars.ItemUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * Shop design with the page icons on top, a blue glass separator row, then the open page's items
 * in groups of nine, each item under its price.
 */
public class NormalShopLayout extends AbstractShopLayoutHandler {

	/**
	 * A single shared stack is used for every cell of the separator row.
	 */
	private final ItemStack GLASS_CENTER = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.BLUE_STAINED_GLASS_PANE), " ");

	@Override
	public GUI build(OpenEvent event) {
		final ChestGUI builder = new ChestGUI(0, event.getSituationalGUITitle());

		if (event.getOpenPage() != null) {
			// add "enchanted" color & set gui title to page name
			event.getOpenPage().setIcon(ItemUtils.setGlow(event.getOpenPage().getIcon(), true));
			builder.setTitle(event.getOpenPage().getDisplayName());
		}

		// add page items
		for (ShopPage page: event.getPages())
			builder.addItem(event.build(page));

		// add the shop items of the opened page
		if (event.getOpenPage() != null) {
			// add a seperator row
			builder.setHeight(builder.getHeight() + 1);

			for (int x = 0; x < ChestGUI.WIDTH; x++) // draw seperator row
				builder.setItem(GLASS_CENTER, x, builder.getHeight() - 1);

			// row above the seperator row
			int y = builder.getHeight() - 2;

			// put shop items
			for (int page = 0; page < (event.getPageItems().size() + 8) / 9; page++) {
				final List<ShopItem> shopItems = new ArrayList<>();
				// Nine per group, or whatever is left for the last group; for 10 items the second
				// group gets 1.
				final int pageItemAmount = (event.getPageItems().size() - page * 9 > 9 ? 9 : (event.getPageItems().size() - page * 9));

				for (int i = 0; i < pageItemAmount; i++)
					shopItems.add(event.getPageItems().get(i + page * 9));

				// add rows for the page
				builder.setHeight(builder.getHeight() + 2);

				// draw items of the page
				{
					// Before the first group, y is the row above the separator, so adding 2 lands
					// on the first new row.
					y += 2; // this is a reserved row for the price itemstack
					int x = 0;

					for (ShopItem shopItem: shopItems) {
						// A skipped item without a price does not advance x, so the next item
						// takes its column.
						if (shopItem.getPrices().size() >= 2)
							// warn and only use first one
							Logger.warn("The Normal shop design only displays 1 price!", "Shop");
						else if (shopItem.getPrices().size() == 0)
							continue;

						final ShopPrice price = shopItem.getPrices().get(0);

						builder.setItem(
								ItemUtils.setAmount(price.getDisplayItem(event.getPlayer()), price.getAmount(event.getPlayer())),
								x,
								y);

						builder.setItem(event.build(shopItem), x, y + 1);

						x++;
					}
				}
			}
		}

		// center all the rows
		builder.formatAnyRow(CenterFormat.CENTRALIZED);

		return builder;
	}
}
