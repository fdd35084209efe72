/*
 * Builds one of two menus depending on whether a page is open: with none, a chest with a glass row
 * on top, the page buttons below it and a glass row added underneath; with one, a villager trade
 * window holding one offer per priced item of that page.
 */
package de.ralvoria.bedwars.game.shop.layout;

import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutHandler;
import de.ralvoria.bedwars.ItemUtils;
import de.ralvoria.bedwars.ItemBuilder;
import de.ralvoria.bedwars.ItemType;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

import org.bukkit.inventory.ItemStack;

public class GommeHDShopLayout implements ShopLayoutHandler {

    /**
     * One blank-named pane per layout instance, reused for every build.
     */
    private final ItemStack GLASS_PANE = ItemUtils.setDisplayName(ItemBuilder.create(ItemType.BLACK_STAINED_GLASS_PANE), " ");

    @Override
    public GUI build(OpenEvent event){
        // Layout for page selection
        if(event.getOpenPage() == null){
            final ChestGUI gui = new ChestGUI(0, event.getDefaultGUITitle());

            for(int x = 0; x < ChestGUI.WIDTH; x++)
                gui.addItem(GLASS_PANE);

            for(ShopPage page:event.getPages())
                gui.addItem(event.build(page));

            // y is the first row after the page buttons; the height grows by one so this row
            // exists, and withinY keeps the glass inside it.
            final int y = gui.getHeight();
            gui.setHeight(y + 1);

            for(int x = 0; x < ChestGUI.WIDTH; x++)
                gui.addItem(GLASS_PANE, AddItemCondition.withinY(y, y + 1));

            return gui;
        }

        // Layout for ShopProduct's
        final VillagerGUI gui = new VillagerGUI(event.getDefaultGUITitle());

        for(ShopItem item:event.getPageItems()){
            // Items with no price get no offer.
            if(item.getPrices().size() == 0)
                continue;

            gui.addOffer(event.buildOffer(item));
        }

        return gui;
    }
}
