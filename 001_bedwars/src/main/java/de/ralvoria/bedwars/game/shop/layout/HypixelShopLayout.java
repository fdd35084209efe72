/*
 * Builds the chest shop GUI in one of two views, depending on whether a page is open. With no page
 * open, each page is shown with a lore that names its items, followed by a hint to browse. With a
 * page open, each priced item is shown with a lore of its products, the cost of its first price
 * and a hint that depends on whether the player can afford it, and a back arrow takes the last
 * row. Both views place items within the same bounds and center the rows at the end.
 */
package de.ralvoria.bedwars.game.shop.layout;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;
import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.ItemFactory;
import de.ralvoria.bedwars.MaterialMapping;
import de.ralvoria.bedwars.AbstractShopLayoutHandler;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;
import de.ralvoria.bedwars.api.game.shop.product.ShopProduct;
import de.ralvoria.bedwars.MessageBuilder;
import de.ralvoria.bedwars.ItemUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class HypixelShopLayout extends AbstractShopLayoutHandler {

	@Override
	public GUI build(final OpenEvent e){
		ChestGUI gui = new ChestGUI(0, e.getSituationalGUITitle());
		final Player p = e.getPlayer();

		if(e.getOpenPage() == null){
			for(final ShopPage page:e.getPages()){
				List<String> lore = new ArrayList<>();

				lore.add(MessageBuilder.ofConfig(Message.Shop_D_HyPixel_Avaible).done(p));

				for(final ShopItem item:page.getItems())
					lore.add(ChatColor.DARK_GRAY + " • " + ChatColor.GRAY + item.getDisplayName(p));

				lore.add("");
				lore.add(MessageBuilder.ofConfig(Message.Shop_D_HyPixel_ClickToBrowse).done(p));

				page.setIcon(ItemUtils.setLore(page.getIcon(), lore));
				gui.addItem(e.build(page), AddItemCondition.within(1, 7, 1, 5));
			}

			// Adds an empty row below the page icons.
			gui.setHeight(gui.getHeight()+1);
		}else{
			for(final ShopItem item:e.getPageItems()){
				// Only the first price is shown; an item with more prices is still listed, and a
				// log line is written each time the GUI is built.
				if(item.getPrices().size() >= 2)
					Logger.log("The HyPixel shop design only displays 1 price per item!", "Shop");

				// An item with no price is left out, since get(0) below needs one.
				if(item.getPrices().size() == 0)
					continue;

				List<String> lore = new ArrayList<>();
				ShopPrice price = item.getPrices().get(0);

				lore.add(MessageBuilder.ofConfig(Message.Shop_D_HyPixel_Items).done(p));

				for(final ShopProduct product:item.getProducts())
					lore.add(ChatColor.DARK_GRAY + " • " + ChatColor.GRAY + product.getDisplayName(p) + ChatColor.DARK_GRAY + " x" + product.getAmount());

				lore.add("");
				lore.add(
					MessageBuilder.ofConfig(Message.Shop_D_HyPixel_Cost)
					.setPlaceholder("amount", price.getAmount(p)+"")
					.setPlaceholder("type", price.getDisplayName(p, price.getAmount(p)))
					.setPlaceholder("color", "")
					.done(p)
				);

				// When this is above zero, the last line invites a purchase; otherwise it says the
				// item is too expensive.
				int amount = item.calcPurchasableQuantity(p);

				lore.add("");
				lore.add(
					MessageBuilder.ofConfig(amount > 0 ? Message.Shop_D_HyPixel_ClickToPurchase : Message.Shop_D_HyPixel_TooExpensive)
					.setPlaceholder("amount", price.getAmount(p)+"")
					.setPlaceholder("type", price.getDisplayName(p, price.getAmount(p)))
					.setPlaceholder("color", "")
					.done(p)
				);

				item.setIcon(ItemUtils.setLore(item.getIcon(), lore));
				gui.addItem(e.build(item), AddItemCondition.within(1, 7, 1, 5));
			}

			// The situational title is replaced by the open page's name.
			gui.setTitle(e.getOpenPage().getDisplayName());
			gui.setHeight(gui.getHeight()+1);
			// The back arrow goes to x 4 of the row just added, which is the last row.
			gui.setItem(e.buildHome(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.ARROW), MessageBuilder.ofConfig(Message.Shop_D_HyPixel_GoBack).done(p))), 4, gui.getHeight()-1);
		}

		gui.formatAnyRow(CenterFormat.CENTRALIZED_EVEN, 1, 7);
		return gui;
	}
}
