/*
 * Builds the chest shop menu in one of two modes: with no open page, page buttons with a click
 * hint in their lore; with one, the page's items with their extra products and every price in the
 * lore. Both modes place buttons within columns 1 to 7 and rows 1 to 5, center the rows and add
 * one more row. The item mode then frames the menu with a randomly colored glass border, puts a
 * back button in the bottom middle and titles the window with the page name.
 */
package de.ralvoria.bedwars.game.shop.layout;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutHandler;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;
import de.ralvoria.bedwars.api.game.shop.product.ShopProduct;
import de.ralvoria.bedwars.MessageBuilder;
import de.ralvoria.bedwars.ItemUtils;
import de.ralvoria.bedwars.ItemBuilder;
import de.ralvoria.bedwars.ItemType;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class HiveMCShopLayout implements ShopLayoutHandler {

    /**
     * Symbol filled into the icon placeholder of the click-to-view, click-to-buy and go-back
     * messages.
     */
    private static final String ICON = "\u25B6";

    @Override
    public GUI build(OpenEvent event){
        final ChestGUI gui = new ChestGUI(0, event.getDefaultGUITitle());
        final Player player = event.getPlayer();

        // Layout for page selection
        if(event.getOpenPage() == null){
            // Each page's icon gets a blank lore line and the click hint before it is built into a
            // button.
            for(ShopPage page:event.getPages()){
                // append click handle to lore
                page.setIcon(ItemUtils.setLore(page.getIcon(),
                        "",
                        MessageBuilder.ofConfig(Message.Shop_D_HiveMC_ClickToView)
                                .setPlaceholder("icon", ICON)
                                .setPlaceholder("item", page.getDisplayName())
                                .done(player)));

                gui.addItem(event.build(page), AddItemCondition.within(1, 7, 1, 5));
            }

            // Centers the filled rows within columns 1 to 7; the added row leaves space under the
            // buttons.
            gui.formatAnyRow(CenterFormat.CENTRALIZED_EVEN, 1, 7);
            gui.setHeight(gui.getHeight() + 1);
        }else{
            // Layout for ShopProduct's
            for(ShopItem item:event.getPageItems()){
                // build the lore with the remaining products and the prices
                final List<String> lore = new ArrayList<>();

                // add all product names
                for(int i = 1; i < item.getProducts().size(); i++){
                    // The loop starts at 1 because the first product becomes the display name
                    // below, so an item needs at least one product; with 16 wool and 1 shears the
                    // name reads 16x wool and the lore 1x shears.
                    final ShopProduct product = item.getProducts().get(i);

                    lore.add("" + ChatColor.WHITE + ChatColor.BOLD
                            + product.getAmount() + "x " + ChatColor.AQUA + ChatColor.BOLD
                            + product.getDisplayName(player));
                }

                lore.add("");
                lore.add(MessageBuilder.ofConfig(Message.Shop_D_HiveMC_Cost).done(player));

                // One line per price, with the amount as computed for this player.
                for(ShopPrice price:item.getPrices())
                    lore.add("  " + ChatColor.AQUA + price.getAmount(player) + " " + price.getDisplayName(player));

                lore.add("");
                lore.add(MessageBuilder.ofConfig(Message.Shop_D_HiveMC_ClickToBuy).setPlaceholder("icon", ICON).done(player));

                item.setIcon(ItemUtils.setDisplayName(ItemUtils.setLore(item.getIcon(), lore),
                        ChatColor.WHITE + "" + ChatColor.BOLD + item.getProducts().get(0).getAmount() + "x " +
                         ChatColor.AQUA + ChatColor.BOLD + item.getProducts().get(0).getDisplayName(player)));

                gui.addItem(event.build(item), AddItemCondition.within(1, 7, 1, 5));
            }

            gui.formatAnyRow(CenterFormat.CENTRALIZED_EVEN, 1, 7);
            // The added row becomes the bottom border row, keeping items in rows 1 to 5 inside the
            // frame.
            gui.setHeight(gui.getHeight() + 1);

            // border
            final ItemStack itemBorder = ItemUtils.setDisplayName(ItemBuilder.create(
                    ItemType.stainedGlassPaneFromData(ThreadLocalRandom.current().nextInt(15))), " ");

            // nextInt(15) above gives data 0 to 14, so the border color may change with each
            // build; this loop fills the top and bottom rows.
            for(int x = 0; x < ChestGUI.WIDTH; x++){
                gui.setItem(itemBorder, x, 0);
                gui.setItem(itemBorder, x, gui.getHeight() - 1);
            }

            // Columns 0 and 8 over every row complete the frame; the back button set afterwards
            // overwrites the pane in column 4 of the bottom row.
            for(int y = 0; y < gui.getHeight(); y++){
                gui.setItem(itemBorder, 0, y);
                gui.setItem(itemBorder, 8, y);
            }

            // back button
            gui.setItem(event.buildHome(ItemUtils.setDisplayName(ItemUtils.setLore(ItemBuilder.create(ItemType.BARRIER), "",
                    MessageBuilder.ofConfig(Message.Shop_D_HiveMC_ReturnToMenu).done(player), "",
                    MessageBuilder.ofConfig(Message.Shop_D_HiveMC_ClickToGoBack)
                            .setPlaceholder("icon", ICON)
                            .done(player)),
                    MessageBuilder.ofConfig(Message.Shop_D_HiveMC_GoBack).done(player))),
                    4, gui.getHeight() - 1);

            // change title
            gui.setTitle(event.getOpenPage().getDisplayName());
        }

        return gui;
    }
}
