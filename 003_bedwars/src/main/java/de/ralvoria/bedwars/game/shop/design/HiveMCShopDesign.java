/*
 * Builds the shop screen as a chest menu in two modes. The page list shows each page with a click
 * hint. An open page shows each item, with its first product as the title, its extra products and
 * all prices in the lore, and a buy hint. In both modes entries are placed inside columns 1–7 and
 * rows 1–5, centred, and one row is added below. Only the item view then draws a random-coloured
 * glass frame, puts a back button in the bottom middle, and uses the page name as the title.
 */
package de.ralvoria.bedwars.game.shop.design;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.api.gui.GUI;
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
import de.ralvoria.bedwars.util.BedwarsUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class HiveMCShopDesign extends ShopDesign {

	/**
	 * This marker is substituted for the icon placeholder in the click hints.
	 */
	private static final String ICON = "▶";

	@Override
	public SimpleShopGUIBuilder open(final OpenEvent e){
		ShopGUIBuilder b = new ShopGUIBuilder(e);
		final Player p = e.getPlayer();

		if(e.getOpen() == null){
			for(final ShopPage2 page:e.getPages()){
				page.setIcon(ItemUtil.setLore(
					page.getIcon(),
					"",
					MessageBuilder.fromMessages(Message.Shop_D_HiveMC_ClickToView).placeholder("icon", ICON).placeholder("item", page.getDisplayName()).done(p)
				));

				// Keeping tabs inside columns 1–7 and rows 1–5 leaves the outer ring free.
				b.addItem(page, GUI.AddItemFlag.createWithin(1, 7, 1, 5));
			}

			b.centerYAll(GUI.CenterFormatType.Normal, 1, 8);
			b.setHeight(b.getHeight()+1);
		}else{
			List<String> lore;

			for(final ShopItem item:e.getOpen().getItems()){
				lore = new ArrayList<>();

				// Starting at 1 skips the first product, which becomes the display name instead.
				for(int i=1; i<item.getProducts().size(); i++){
					final ShopProduct product = item.getProducts().get(i);

					lore.add(ChatColor.WHITE + "" + ChatColor.BOLD + "" + product.getAmount() + "x " + ChatColor.AQUA + ChatColor.BOLD + product.getDisplayName(p));
				}

				lore.add("");
				lore.add(MessageBuilder.fromMessages(Message.Shop_D_HiveMC_Cost).done(p));

				for(final ShopPrice price:item.getPrices())
					lore.add("  " + ChatColor.AQUA + price.getPrice(p) + " " + price.getSpawner().getName(true));

				lore.add("");
				lore.add(MessageBuilder.fromMessages(Message.Shop_D_HiveMC_ClickToBuy).placeholder("icon", ICON).done(p));

				// The lore and title are written back into the item's own icon before it is added.
				item.setIcon(ItemUtil.withDisplayName(
					ItemUtil.setLore(item.getIcon(), lore),
					ChatColor.WHITE + "" + ChatColor.BOLD + item.getProducts().get(0).getAmount() + "x " + ChatColor.AQUA + ChatColor.BOLD + item.getProducts().get(0).getDisplayName(p)
				));

				b.addItem(item, GUI.AddItemFlag.createWithin(1, 7, 1, 5));
			}

			b.centerYAll(GUI.CenterFormatType.Normal, 1, 8);
			b.setHeight(b.getHeight()+1);

			// border
			final ItemStack glass = ItemUtil.withDisplayName(ItemStackFactory.create(BedwarsMaterial.getStainedGlassPane(BedwarsUtil.RAND.nextInt(15))), " ");

			// These fill the top and bottom rows; the loop below fills the left and right columns,
			// so the corners are set twice.
			for(int i=0; i<9; i++){
				b.setItemAt(glass, i, 0);
				b.setItemAt(glass, i, b.getHeight()-1);
			}

			for(int i=0; i<b.getHeight(); i++){
				b.setItemAt(glass, 0, i);
				b.setItemAt(glass, 8, i);
			}

			// back button
			b.setHomeItemAt(
				ItemUtil.withDisplayName(
					ItemUtil.setLore(
						ItemStackFactory.create(BedwarsMaterial.BARRIER),
						"", MessageBuilder.fromMessages(Message.Shop_D_HiveMC_ReturnToMenu).done(p),
						"", MessageBuilder.fromMessages(Message.Shop_D_HiveMC_ClickToGoBack).placeholder("icon", ICON).done(p)
					),
					MessageBuilder.fromMessages(Message.Shop_D_HiveMC_GoBack).done(p)
				),
				4,
				b.getHeight()-1
			);

			// The title is only set in item view; the page list keeps the builder's default.
			b.setTitle(e.getOpen().getDisplayName());
		}

		return b;
	}
}
