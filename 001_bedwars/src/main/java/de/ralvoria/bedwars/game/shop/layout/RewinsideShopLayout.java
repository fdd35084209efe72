package de.ralvoria.bedwars.game.shop.layout;

import de.ralvoria.bedwars.AbstractShopLayoutHandler;
import de.ralvoria.bedwars.ItemFactory;
import de.ralvoria.bedwars.ItemUtils;
import de.ralvoria.bedwars.MaterialMapping;
import de.ralvoria.bedwars.Message;
import de.ralvoria.bedwars.MessageBuilder;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Two variants that every player can switch between on the page selection: the "new" one shows
 * the items of the opened page below the pages, the "old" one as villager trades.
 */
public class RewinsideShopLayout extends AbstractShopLayoutHandler {

	private static final String PROPERTY_VARIANT = "bedwars:shopdesign_rewinside_variant";

	@Override
	public GUI build(OpenEvent event){
		final Player player = event.getPlayer();
		// unset counts as "new", anything else as "old"
		final boolean isShopNew = event.getPlayerProperties().get(PROPERTY_VARIANT)
				.orElse("new")
				.equals("new");
		final ShopPage openPage = event.getOpenPage();

		// old variant: the items as villager trades
		if(openPage != null && !isShopNew){
			final VillagerGUI gui = new VillagerGUI(event.getSituationalGUITitle());

			for(ShopItem item : getShopItems(event)){
				if(item.getPrices().isEmpty())
					continue;

				gui.addOffer(event.buildOffer(item));
			}

			return gui;
		}

		final ChestGUI gui = new ChestGUI(0, event.getSituationalGUITitle());

		// the opened page glows
		if(openPage != null)
			openPage.setIcon(ItemUtils.setGlow(openPage.getIcon(), true));

		for(ShopPage page : event.getPages())
			gui.addItem(event.build(page));

		if(openPage != null){
			final int topY = gui.getHeight();

			for(ShopItem item : getShopItems(event))
				gui.addItem(event.build(item), AddItemCondition.withinY(topY, ChestGUI.MAX_HEIGHT));

		}else{
			// the switch between the variants, in the middle of an extra row
			gui.setHeight(gui.getHeight() + 1);

			final ItemStack icon = ItemUtils.setLore(
					ItemUtils.setDisplayName(
							ItemFactory.create(isShopNew ? MaterialMapping.SLIME_BALL : MaterialMapping.MAGMA_CREAM),
							MessageBuilder.ofConfig(isShopNew ? Message.Shop_D_Rewinside_ShopType_New : Message.Shop_D_Rewinside_ShopType_Old).done(player)),
					MessageBuilder.ofConfig(Message.Shop_D_Rewinside_ShopType_Switch).done(player));

			gui.setItem(new GUIItem(icon, (clicker, leftClick, shiftClick) -> {
				event.getPlayerProperties().set(PROPERTY_VARIANT, isShopNew ? "old" : "new");

				// the home item is only built for its listener, which opens the page selection
				// again, now in the other variant
				event.buildHome(new ItemStack(Material.AIR)).getListener().onClick(clicker, leftClick, shiftClick);
			}), 4, gui.getHeight() - 1);
		}

		gui.formatAnyRow(CenterFormat.CENTRALIZED_EVEN);

		return gui;
	}

	/**
	 * Puts the prices into the lore of the items of the opened page and returns them.
	 */
	private static List<? extends ShopItem> getShopItems(OpenEvent event){
		final Player player = event.getPlayer();

		for(ShopItem item : event.getPageItems()){
			final List<String> lore = new ArrayList<>();

			lore.add("");

			for(ShopPrice price : item.getPrices()){
				final int amount = price.getAmount(player);

				lore.add(" " + ChatColor.GRAY + amount + " " + price.getDisplayName(player, amount));
			}

			item.setIcon(ItemUtils.setLore(item.getIcon(), lore));
		}

		return event.getPageItems();
	}
}
