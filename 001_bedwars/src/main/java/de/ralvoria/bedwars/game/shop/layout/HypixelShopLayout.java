package de.ralvoria.bedwars.game.shop.layout;

import de.ralvoria.bedwars.AbstractShopLayoutHandler;
import de.ralvoria.bedwars.ItemFactory;
import de.ralvoria.bedwars.ItemUtils;
import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.MaterialMapping;
import de.ralvoria.bedwars.Message;
import de.ralvoria.bedwars.MessageBuilder;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;
import de.ralvoria.bedwars.api.game.shop.product.ShopProduct;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * The pages list their items in the lore; an opened page shows its items with their products,
 * the (single) price and whether the player can afford it, and an arrow back to the pages.
 */
public class HypixelShopLayout extends AbstractShopLayoutHandler {

	@Override
	public GUI build(OpenEvent event){
		final ChestGUI gui = new ChestGUI(0, event.getSituationalGUITitle());
		final Player player = event.getPlayer();

		if(event.getOpenPage() == null){
			for(ShopPage page : event.getPages()){
				final List<String> lore = new ArrayList<>();

				lore.add(MessageBuilder.ofConfig(Message.Shop_D_HyPixel_Avaible).done(player));

				for(ShopItem item : page.getItems())
					lore.add(ChatColor.DARK_GRAY + " \u2022 " + ChatColor.GRAY + item.getDisplayName(player));

				lore.add("");
				lore.add(MessageBuilder.ofConfig(Message.Shop_D_HyPixel_ClickToBrowse).done(player));

				page.setIcon(ItemUtils.setLore(page.getIcon(), lore));
				gui.addItem(event.build(page), AddItemCondition.within(1, 7, 1, 5));
			}

			gui.setHeight(gui.getHeight() + 1);

		}else{
			for(ShopItem item : event.getPageItems()){
				// only the first price is used, items without a price are left out
				if(item.getPrices().size() >= 2)
					Logger.log("The Hypixel shop layout only displays 1 price per item!", "Shop");

				if(item.getPrices().isEmpty())
					continue;

				final ShopPrice price = item.getPrices().get(0);
				final int amount = price.getAmount(player);
				final String type = price.getDisplayName(player, amount);
				final List<String> lore = new ArrayList<>();

				lore.add(MessageBuilder.ofConfig(Message.Shop_D_HyPixel_Items).done(player));

				for(ShopProduct product : item.getProducts())
					lore.add(ChatColor.DARK_GRAY + " \u2022 " + ChatColor.GRAY + product.getDisplayName(player) + ChatColor.DARK_GRAY + " x" + product.getAmount());

				lore.add("");
				lore.add(MessageBuilder.ofConfig(Message.Shop_D_HyPixel_Cost)
						.setPlaceholder("amount", "" + amount)
						.setPlaceholder("type", type)
						.setPlaceholder("color", "")
						.done(player));

				lore.add("");
				lore.add(MessageBuilder.ofConfig(item.calcPurchasableQuantity(player) > 0 ? Message.Shop_D_HyPixel_ClickToPurchase : Message.Shop_D_HyPixel_TooExpensive)
						.setPlaceholder("amount", "" + amount)
						.setPlaceholder("type", type)
						.setPlaceholder("color", "")
						.done(player));

				item.setIcon(ItemUtils.setLore(item.getIcon(), lore));
				gui.addItem(event.build(item), AddItemCondition.within(1, 7, 1, 5));
			}

			// the arrow back to the pages, in the middle of an extra row
			gui.setHeight(gui.getHeight() + 1);
			gui.setItem(event.buildHome(ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.ARROW),
					MessageBuilder.ofConfig(Message.Shop_D_HyPixel_GoBack).done(player))),
					4, gui.getHeight() - 1);
		}

		gui.formatAnyRow(CenterFormat.CENTRALIZED_EVEN, 1, 7);

		return gui;
	}
}
