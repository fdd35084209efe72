package de.ralvoria.bedwars.game.shop.design;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.api.gui.GUI;
import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.game.shop.ShopGUIBuilder;
import de.ralvoria.bedwars.game.shop.ShopItem;
import de.ralvoria.bedwars.ShopPage2;
import de.ralvoria.bedwars.game.shop.ShopPrice;
import de.ralvoria.bedwars.game.shop.ShopProduct;
import de.ralvoria.bedwars.game.shop.SimpleShopGUIBuilder;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.ItemUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Shop design that lists each page's items in its tab lore and shows a single price, the products
 * and an affordability hint on each item.
 */
public class HyPixelShopDesign extends ShopDesign {

	@Override
	public SimpleShopGUIBuilder open(final OpenEvent e){
		ShopGUIBuilder b = new ShopGUIBuilder(e);
		final Player p = e.getPlayer();

		if(e.getOpen() == null){
			for(final ShopPage2 page:e.getPages()){
				List<String> lore = new ArrayList<>();

				lore.add(MessageBuilder.fromMessages(Message.Shop_D_HyPixel_Avaible).done(p));

				for(final ShopItem item:page.getItems())
					lore.add(ChatColor.DARK_GRAY + " • " + ChatColor.GRAY + item.getDisplayName());

				lore.add("");
				lore.add(MessageBuilder.fromMessages(Message.Shop_D_HyPixel_ClickToBrowse).done(p));

				page.setIcon(ItemUtil.setLore(page.getIcon(), lore));
				b.addItem(page, GUI.AddItemFlag.createWithin(1, 7, 1, 5));
			}

			b.setHeight(b.getHeight()+1);
		}else{
			for(final ShopItem item:e.getOpen().getItems()){
				// Only the first price is used; extra prices are reported to the log but ignored.
				if(item.getPrices().size() >= 2)
					Logger.log("The HyPixel shop design only displays 1 price per item!", "Shop");

				// Items without a price are not shown at all.
				if(item.getPrices().size() == 0)
					continue;

				List<String> lore = new ArrayList<>();
				ShopPrice price = item.getPrices().get(0);

				lore.add(MessageBuilder.fromMessages(Message.Shop_D_HyPixel_Items).done(p));

				for(final ShopProduct product:item.getProducts())
					lore.add(ChatColor.DARK_GRAY + " • " + ChatColor.GRAY + product.getDisplayName(p) + ChatColor.DARK_GRAY + " x" + product.getAmount());

				lore.add("");
				lore.add(
					MessageBuilder.fromMessages(Message.Shop_D_HyPixel_Cost)
					.placeholder("amount", price.getPrice(p)+"")
					.placeholder("type", price.getSpawner().getName(true))
					.placeholder("color", (price.getSpawner().getChatColor() != null ? price.getSpawner().getChatColor() : "")+"")
					.done(p)
				);

				// The purchase hint switches to the too-expensive text when the player can afford
				// none.
				int amount = item.getAmountPlayerCanBuy(p, false);

				lore.add("");
				lore.add(
					MessageBuilder.fromMessages(amount > 0 ? Message.Shop_D_HyPixel_ClickToPurchase : Message.Shop_D_HyPixel_TooExpensive)
					.placeholder("amount", price.getPrice(p)+"")
					.placeholder("type", price.getSpawner().getName(true))
					.placeholder("color", (price.getSpawner().getChatColor() != null ? price.getSpawner().getChatColor() : "")+"")
					.done(p)
				);

				item.setIcon(ItemUtil.setLore(item.getIcon(), lore));
				b.addItem(item, GUI.AddItemFlag.createWithin(1, 7, 1, 5));
			}

			b.setTitle(e.getOpen().getDisplayName());
			// The title and extra row come before the back arrow, so it lands centered in the new
			// bottom row.
			b.setHeight(b.getHeight()+1);
			b.setHomeItemAt(ItemUtil.withDisplayName(ItemStackFactory.create(BedwarsMaterial.ARROW), MessageBuilder.fromMessages(Message.Shop_D_HyPixel_GoBack).done(p)), 4, b.getHeight()-1);
		}

		// Centering runs for both the menu and an open page, after all items are placed.
		b.centerYAll(GUI.CenterFormatType.Normal, 1, 8);
		return b;
	}
}
