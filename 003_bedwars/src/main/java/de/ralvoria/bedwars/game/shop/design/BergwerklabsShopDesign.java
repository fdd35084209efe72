/*
 * Builds the shop screen as a chest menu. When no page is chosen, it only marks the first page as
 * open and places nothing else. With a page open, it lays out the page tabs, a glass border row,
 * then four rows holding prices, item icons, a second border and buy buttons. The open page's
 * items are shown six at a time; the offset of the first shown item is read from e.getData(0), and
 * the paper buttons in column 8 carry the next or previous offset as their data.
 */
package de.ralvoria.bedwars.game.shop.design;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.game.shop.ShopGUIBuilder;
import de.ralvoria.bedwars.game.shop.ShopItem;
import de.ralvoria.bedwars.ShopPage2;
import de.ralvoria.bedwars.game.shop.ShopPrice;
import de.ralvoria.bedwars.game.shop.SimpleShopGUIBuilder;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.versions.Version;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;

public class BergwerklabsShopDesign extends ShopDesign {

	@Override
	public SimpleShopGUIBuilder open(final OpenEvent e){
		ShopGUIBuilder b = new ShopGUIBuilder(e);

		// No page is chosen and at least one exists, so the first page is set as open and the bare
		// builder is returned; with no pages at all, nothing is set.
		if(e.getOpen() == null && e.getPages().size() >= 1){
			b.setOpenPage(e.getPages().get(0));
		}else if(e.getOpen() != null){
			final ItemStack is = ItemUtil.withDisplayName(ItemStackFactory.create(BedwarsMaterial.BLACK_STAINED_GLASS_PANE), " ");

			// The glow on the open page's tab marks which page is selected.
			e.getOpen().setIcon(Version.getCurrent().addGlow(e.getOpen().getIcon()));
			for(final ShopPage2 page:e.getPages()){
				page.setIcon(ItemUtil.withDisplayName(page.getIcon(), ChatColor.GOLD+">> "+ChatColor.YELLOW+page.getDisplayName()));
				b.addItem(page);
			}

			// add border
			b.setHeight(b.getHeight()+1);
			// This fills all nine columns of the row just added, so the inventory is assumed to be
			// nine wide.
			for(int i=0; i<9; i++)
				b.setItemAt(is, i, b.getHeight()-1);

			// items
			if(e.getOpen().getItems().size() == 0)
				return b;

			// With height H after this line, H-4 holds prices, H-3 holds icons, H-2 is the border
			// and H-1 holds buy buttons.
			b.setHeight(b.getHeight()+4); // rows for prices, items, border and buy buttons

			// This is the index of the first item shown, stepping by 6. For example, an offset of
			// 6 with 14 items gives actualPage 2 and count 8, capped to 6; next then carries 12
			// and is labelled page 3, while previous carries 0 and is labelled page 1.
			int openPage = e.getData(0);
			int actualPage = (openPage/6)+1;
			int count = e.getOpen().getItems().size()-openPage;

			if(count > 6){ // next page
				count = 6;

				b.setItemAtWithData(
					e.getOpen(),
					ItemUtil.withDisplayName(ItemStackFactory.create(BedwarsMaterial.PAPER), MessageBuilder.fromMessages(Message.Shop_D_BergwerkLABS_ChangePage).placeholder("page", (actualPage+1)+"").done(e.getPlayer())),
					8,
					b.getHeight()-3,
					openPage+count
				);
			}else
				b.setItemAt(ItemUtil.withDisplayName(ItemStackFactory.create(BedwarsMaterial.BARRIER), " "), 8, b.getHeight()-3);

			// Any nonzero offset gets a previous button one row above the next button; offset 0
			// gets a glowing book instead.
			if(openPage >= 1){ // previous page
				b.setItemAtWithData(
					e.getOpen(),
					ItemUtil.withDisplayName(ItemStackFactory.create(BedwarsMaterial.PAPER), MessageBuilder.fromMessages(Message.Shop_D_BergwerkLABS_ChangePage).placeholder("page", (actualPage-1)+"").done(e.getPlayer())),
					8,
					b.getHeight()-4,
					openPage-6
				);
			}else // indicate that we're on the very first page
				b.setItemAt(Version.getCurrent().addGlow(ItemUtil.withDisplayName(ItemStackFactory.create(BedwarsMaterial.BOOK), MessageBuilder.fromMessages(Message.Shop_D_BergwerkLABS_CurrentPage).done(e.getPlayer()))), 8, b.getHeight()-4);

			// add items
			for(int i=0; i<count; i++){
				final ShopItem item = e.getOpen().getItems().get(i+openPage);

				// Only the first price is drawn; further prices are just logged. An item with no
				// price is skipped, which leaves its column empty.
				if(item.getPrices().size() >= 2)
					Logger.log("The BergwerkLABS shop design only displays 1 price!", "Shop");

				if(item.getPrices().size() == 0)
					continue;

				final ShopPrice price = item.getPrices().get(0);

				// price
				b.setItemAt(
					ItemUtil.withDisplayName(ItemUtil.setAmount(price.getSpawner().getActualItemstack(), price.getAmount()), price.getSpawner().getChatColor()+price.getSpawner().getName()),
					i+1,
					b.getHeight()-4
				);

				// item
				b.setItemAt(item.getIcon(), i+1, b.getHeight()-3);

				// buy button
				final ItemStack itemBuy;

				// The lime dye shows when the player can afford at least one purchase, and the
				// gray dye shows otherwise.
				if(item.getAmountPlayerCanBuy(e.getPlayer(), false) >= 1)
					itemBuy = ItemUtil.withDisplayName(ItemStackFactory.create(BedwarsMaterial.LIME_DYE), MessageBuilder.fromMessages(Message.Shop_D_BergwerkLABS_Buy).done(e.getPlayer()));
				else
					itemBuy = ItemUtil.withDisplayName(ItemStackFactory.create(BedwarsMaterial.GRAY_DYE), MessageBuilder.fromMessages(Message.Shop_D_BergwerkLABS_Buy_TooExpensive).done(e.getPlayer()));

				// Unlike the price and icon slots, the buy button is placed through the overload
				// that also receives the ShopItem.
				b.setItemAt(item, itemBuy, i+1, b.getHeight()-1);
			}

			// the border line
			for(int i=0; i<9; i++)
				b.setItemAt(is, i, b.getHeight()-2);
		}

		return b;
	}
}
