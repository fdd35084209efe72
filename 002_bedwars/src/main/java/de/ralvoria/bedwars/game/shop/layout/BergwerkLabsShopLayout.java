/*
 * Builds the chest shop menu: the shop pages as buttons on top, a glass separator, then the open
 * page's items six at a time in columns 1 to 6 over four rows of price, icon, separator and buy
 * button. The start position inside the page comes from event.getData(0), and column 8 holds
 * buttons that reopen the same page six items later or earlier. When no page is open yet, the
 * first page is chosen before anything is built.
 */
package de.ralvoria.bedwars.game.shop.layout;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutHandler;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;
import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.MessageBuilder;
import de.ralvoria.bedwars.ItemUtils;
import de.ralvoria.bedwars.ItemBuilder;
import de.ralvoria.bedwars.ItemType;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BergwerkLabsShopLayout implements ShopLayoutHandler {

    @Override
    public GUI build(OpenEvent event){
        final ChestGUI gui = new ChestGUI(0, event.getDefaultGUITitle());
        final Player player = event.getPlayer();
        final ItemStack glassPane = ItemUtils.setDisplayName(ItemBuilder.create(ItemType.BLACK_STAINED_GLASS_PANE), " ");
        final List<? extends ShopItem> pageItems;

        // a shop without pages stays an empty menu
        if(event.getPages().isEmpty())
            return gui;

        // setup open page selection
        if(event.getOpenPage() == null){
            // With no page chosen, the first one opens.
            event.setOpenPage(event.getPages().get(0));
        }

        // get items
        pageItems = event.getPageItems();

        // set glowing
        event.getOpenPage().setIcon(ItemUtils.setGlow(event.getOpenPage().getIcon(), true));

        // build pages
        for(ShopPage page:event.getPages()){
            // Every page icon, the open one included, gets a gold arrow prefix in its name before
            // it is built into a button.
            page.setIcon(ItemUtils.setDisplayName(page.getIcon(), ChatColor.GOLD + ">> " + ChatColor.YELLOW + page.getDisplayName()));

            gui.addItem(event.build(page));
        }

        // addItem has filled rows from the top; one more row is added below them for the
        // separator.
        gui.setHeight(gui.getHeight() + 1);

        // set separator row
        for(int x = 0; x < ChestGUI.WIDTH; x++)
            gui.setItem(glassPane, x, gui.getHeight() - 1);

        // stop here if there are no items in this page
        if(pageItems.isEmpty())
            return gui;

        // make room for the ShopItem rows
        gui.setHeight(gui.getHeight() + 4);

        // The offset is the index of the first item shown and the page number counts from 1, so
        // offset 12 gives page 3.
        final int offset = event.getData(0);
        final int pageId = offset / 6 + 1;
        // For 14 items at offset 6 this is 8, capped to 6 below, so a next button to offset 12
        // labelled page 3 appears; at offset 12 only 2 remain and a barrier fills the slot
        // instead.
        int showItemsCount = pageItems.size() - offset;

        if(showItemsCount > 6){
            showItemsCount = 6;

            // The open page's icon is overwritten with paper here and at the back button, so the
            // page object itself is built into the button that reopens it at the other offset.
            event.getOpenPage().setIcon(ItemUtils.setDisplayName(ItemBuilder.create(ItemType.PAPER),
                    MessageBuilder.ofConfig(Message.Shop_D_BergwerkLABS_ChangePage).setPlaceholder("page", (pageId+1) + "").done(player)));
            gui.setItem(event.build(event.getOpenPage(), offset + showItemsCount), 8, gui.getHeight() - 3);
        }else
            gui.setItem(ItemUtils.setDisplayName(ItemBuilder.create(ItemType.BARRIER), " "), 8, gui.getHeight() - 3);

        // back button "previous page"
        if(offset >= 1){
            event.getOpenPage().setIcon(ItemUtils.setDisplayName(ItemBuilder.create(ItemType.PAPER),
                    MessageBuilder.ofConfig(Message.Shop_D_BergwerkLABS_ChangePage).setPlaceholder("page", (pageId-1) + "").done(player)));
            gui.setItem(event.build(event.getOpenPage(), offset - 6), 8, gui.getHeight() - 4);
        }else{
            // On the first slice the slot shows a glowing book for the current page instead of a
            // back button.
            gui.setItem(ItemUtils.setGlow(ItemUtils.setDisplayName(ItemBuilder.create(ItemType.BOOK),
                            MessageBuilder.ofConfig(Message.Shop_D_BergwerkLABS_CurrentPage).done(player)), true),
                    8, gui.getHeight() - 4);
        }

        // Rows counted from the bottom: height-4 price, height-3 icon, height-2 separator drawn
        // after this loop, height-1 buy button; column x is i + 1, so the slice fills columns 1 to
        // 6.
        for(int i = 0; i < showItemsCount; i++){
            final ShopItem item = pageItems.get(i + offset);

            if(item.getPrices().size() >= 2)
                Logger.log("The BergwerkLABS shop layout only displays 1 price!", "Shop");

            // Items without a price leave their column empty.
            if(item.getPrices().isEmpty())
                continue;

            final ShopPrice price = item.getPrices().get(0);
            final int x = i + 1;
            final ItemStack button;

            gui.setItem(ItemUtils.setDisplayName(price.getDisplayItem(player), ChatColor.WHITE + price.getDisplayName(player)),
                    x, gui.getHeight() - 4);
            // The item's own icon is placed first because setIcon below replaces it with the dye
            // button that event.build turns into the buy action.
            gui.setItem(item.getIcon(), x, gui.getHeight() - 3);

            {
                final ItemStack buyableButton;
                final ItemStack nonbuyableButton;

                // Lime dye when at least one unit is affordable for this player, gray dye
                // otherwise.
                if(item.calcPurchasableQuantity(player) >= 1){
                    buyableButton = ItemUtils.setDisplayName(ItemBuilder.create(ItemType.LIME_DYE),
                            MessageBuilder.ofConfig(Message.Shop_D_BergwerkLABS_Buy).done(player));
                }else{
                    buyableButton = ItemUtils.setDisplayName(ItemBuilder.create(ItemType.GRAY_DYE),
                            MessageBuilder.ofConfig(Message.Shop_D_BergwerkLABS_Buy_TooExpensive).done(player));
                }

                nonbuyableButton = null;

                button = buyableButton != null ? buyableButton : nonbuyableButton;
            }

            item.setIcon(button);

            gui.setItem(event.build(item), x, gui.getHeight() - 1);
        }

        // render separator
        for(int x = 0; x < ChestGUI.WIDTH; x++)
            gui.setItem(glassPane, x, gui.getHeight() - 2);

        return gui;
    }
}
