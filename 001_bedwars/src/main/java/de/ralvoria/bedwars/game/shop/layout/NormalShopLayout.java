package de.ralvoria.bedwars.game.shop.layout;

import de.ralvoria.bedwars.AbstractShopLayoutHandler;
import de.ralvoria.bedwars.ItemFactory;
import de.ralvoria.bedwars.ItemUtils;
import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.MaterialMapping;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The pages in the top rows, a separator row below, then for every nine items of the opened page
 * a row with their prices above a row with the items themselves.
 */
public class NormalShopLayout extends AbstractShopLayoutHandler {

	/**
	 * One stack, reused in every slot of the separator row.
	 */
	private final ItemStack glassCenter = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.BLUE_STAINED_GLASS_PANE), " ");

	@Override
	public GUI build(OpenEvent event){
		final ChestGUI gui = new ChestGUI(0, event.getSituationalGUITitle());
		final Player player = event.getPlayer();
		final ShopPage openPage = event.getOpenPage();

		// the opened page glows
		if(openPage != null)
			openPage.setIcon(ItemUtils.setGlow(openPage.getIcon(), true));

		for(ShopPage page : event.getPages())
			gui.addItem(event.build(page));

		if(openPage != null){
			final List<? extends ShopItem> items = event.getPageItems();

			// separator row
			gui.setHeight(gui.getHeight() + 1);

			for(int x = 0; x < 9; x++)
				gui.setItem(this.glassCenter, x, gui.getHeight() - 1);

			// the row above the one that is drawn next
			int y = gui.getHeight() - 2;

			for(int group = 0; group < (items.size() + 8) / 9; group++){
				// two rows per group of nine items: the prices and the items
				if(gui.getHeight() + 2 > ChestGUI.MAX_HEIGHT){
					Logger.warn("The Normal shop layout can't display more than " + (group * 9) + " items on the page \"" + openPage.getName() + "\"", "Shop");
					break;
				}

				gui.setHeight(gui.getHeight() + 2);
				y += 2;

				final int count = Math.min(9, items.size() - group * 9);
				int x = 0;

				for(int i = 0; i < count; i++){
					final ShopItem item = items.get(group * 9 + i);

					// only the first price is displayed
					if(item.getPrices().size() >= 2)
						Logger.warn("The Normal shop layout only displays 1 price!", "Shop");
					else if(item.getPrices().isEmpty())
						continue;

					final ShopPrice price = item.getPrices().get(0);

					gui.setItem(ItemUtils.setAmount(price.getDisplayItem(player), price.getAmount(player)), x, y);
					gui.setItem(event.build(item), x, y + 1);
					x++;
				}
			}
		}

		// both rows of a group hold the same number of items, so the prices stay above their items
		gui.formatAnyRow(CenterFormat.CENTRALIZED);

		return gui;
	}
}
