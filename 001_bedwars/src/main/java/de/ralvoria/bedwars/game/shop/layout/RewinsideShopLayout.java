/*
 * Builds the shop in the old or new variant that the player chose, which is kept in the player's
 * properties. In the old variant, an open page becomes a villager trade GUI with one offer per
 * priced item. Otherwise a chest GUI lists the pages and then either the open page's items or, on
 * the page list, a button that flips the variant and refreshes the shop. getShopItems puts every
 * price into the items' lore first.
 */
package de.ralvoria.bedwars.game.shop.layout;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.MaterialMapping;
import de.ralvoria.bedwars.ItemFactory;
import de.ralvoria.bedwars.AbstractShopLayoutHandler;
import de.ralvoria.bedwars.ShopGuiBase;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.CenterFormat;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;
import de.ralvoria.bedwars.MessageBuilder;
import de.ralvoria.bedwars.ItemUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class RewinsideShopLayout extends AbstractShopLayoutHandler {

	@Override
	public GUI build(OpenEvent event) {
		// A missing value counts as new, and any value other than "new" counts as old.
		final boolean isShopNew = event.getPlayerProperties().get("bedwars:shopdesign_rewinside_variant")
				.orElse("new")
				.equals("new");

		// concrete shop items
		if (event.getOpenPage() != null && !isShopNew) {
			final VillagerGUI builder = new VillagerGUI(event.getSituationalGUITitle());

			for (ShopItem item: getShopItems(event)) {
				// Items with no price get no offer.
				if (item.getPrices().size() == 0)
					continue;

				builder.addOffer(event.buildOffer(item));
			}

			return builder;
		}

		// pages
		{
			final ChestGUI builder = new ChestGUI(0, event.getSituationalGUITitle());

			if (event.getOpenPage() != null)
				// add "enchanted" color
				event.getOpenPage().setIcon(ItemUtils.setGlow(event.getOpenPage().getIcon(), true));

			// add all the pages
			for (ShopPage page: event.getPages())
				builder.addItem(event.build(page));

			if (event.getOpenPage() != null) {
				// The height after the pages, so the items are placed from the row below them.
				final int topY = builder.getHeight();

				for (ShopItem item: getShopItems(event))
					builder.addItem(event.build(item), AddItemCondition.withinY(topY, 5));
			} else {
				// Adds a row for the variant switch, which is placed at x 4 of that row.
				builder.setHeight(builder.getHeight() + 1);

				builder.setItem(
						new GUIItem(
								ItemUtils.setLore(
										ItemUtils.setDisplayName(
												ItemFactory.create(isShopNew ? MaterialMapping.SLIME_BALL : MaterialMapping.MAGMA_CREAM),
												isShopNew ? MessageBuilder.ofConfig(Message.Shop_D_Rewinside_ShopType_New).done(event.getPlayer()) : MessageBuilder.ofConfig(Message.Shop_D_Rewinside_ShopType_Old).done(event.getPlayer())),
												MessageBuilder.ofConfig(Message.Shop_D_Rewinside_ShopType_Switch).done(event.getPlayer()))
								, (Player p, boolean left, boolean shift) -> {
								// Stores the other variant and refreshes the shop; event must be a
								// ShopGuiBase, or the click throws ClassCastException.
								event.getPlayerProperties().set("bedwars:shopdesign_rewinside_variant", isShopNew ? "old" : "new");
								((ShopGuiBase) event).refresh();
						}),
						4, builder.getHeight() - 1);
			}

			builder.formatAnyRow(CenterFormat.CENTRALIZED_EVEN);
			return builder;
		}
	}

	/**
	 * Sets on each item of the open page a lore of all its prices after an empty line, then
	 * returns the page's item list itself.
	 */
	private List<? extends ShopItem> getShopItems(OpenEvent event) {
		for (ShopItem item: event.getPageItems()) {
			final List<String> lore = new ArrayList<>();

			lore.add("");

			for (ShopPrice price: item.getPrices())
				lore.add(" " + ChatColor.GRAY +
						price.getAmount(event.getPlayer()) + " " +
						price.getDisplayName(event.getPlayer(), price.getAmount(event.getPlayer())));

			item.setIcon(ItemUtils.setLore(item.getIcon(), lore));
		}

		return event.getPageItems();
	}
}
