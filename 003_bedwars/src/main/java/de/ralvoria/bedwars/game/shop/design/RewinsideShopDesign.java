package de.ralvoria.bedwars.game.shop.design;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.api.gui.GUI;
import de.ralvoria.bedwars.api.gui.GUIItem;
import de.ralvoria.bedwars.game.shop.ShopGUIBuilder;
import de.ralvoria.bedwars.game.shop.ShopItem;
import de.ralvoria.bedwars.ShopPage2;
import de.ralvoria.bedwars.game.shop.ShopPrice;
import de.ralvoria.bedwars.game.shop.ShopVillagerGUIBuilder;
import de.ralvoria.bedwars.game.shop.SimpleShopGUIBuilder;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.versions.Version;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class RewinsideShopDesign extends ShopDesign {

	@Override
	public SimpleShopGUIBuilder open(OpenEvent event) {
		// The variant defaults to "new" when the property is unset; any other stored value counts
		// as old.
		final boolean isShopNew = event.getPlayerProperties().get("bedwars:shopdesign_rewinside_variant")
				.orElse("new")
				.equals("new");

		// concrete shop items
		if (event.getOpen() != null && !isShopNew) {
			final ShopVillagerGUIBuilder builder = new ShopVillagerGUIBuilder(event);

			for (ShopItem item: getShopItems(event)) {
				if (item.getPrices().size() == 0)
					continue;

				builder.addOffer(item);
			}

			return builder;
		}

		// pages
		{
			final ShopGUIBuilder builder = new ShopGUIBuilder(event);

			if (event.getOpen() != null)
				// add "enchanted" color
				event.getOpen().setIcon(Version.getCurrent().addGlow(event.getOpen().getIcon()));

			// add all the pages
			for (ShopPage2 page: event.getPages())
				builder.addItem(page);

			if (event.getOpen() != null) {
				final int topY = builder.getHeight();

				for (ShopItem item: getShopItems(event))
					builder.addItem(item, GUI.AddItemFlag.createWithinY(topY, 6));
			} else {
				// The variant toggle only appears when no page is open, in an extra row at the
				// center column.
				builder.setHeight(builder.getHeight() + 1);

				builder.setItemAt(
						new GUIItem(
								ItemUtil.setLore(
										ItemUtil.withDisplayName(
												ItemStackFactory.create(isShopNew ? BedwarsMaterial.SLIME_BALL : BedwarsMaterial.MAGMA_CREAM),
												isShopNew ? MessageBuilder.fromMessages(Message.Shop_D_Rewinside_ShopType_New).done(event.getPlayer()) : MessageBuilder.fromMessages(Message.Shop_D_Rewinside_ShopType_Old).done(event.getPlayer())),
												MessageBuilder.fromMessages(Message.Shop_D_Rewinside_ShopType_Switch).done(event.getPlayer()))
								) {

							@Override
							public void onClick(Player p, boolean left, boolean shift) {
								// Flips the stored variant and redraws, so the next open picks the
								// other layout.
								event.getPlayerProperties().set("bedwars:shopdesign_rewinside_variant", isShopNew ? "old" : "new");
								event.refresh();
							}
						},
						4, builder.getHeight() - 1);
			}

			builder.centerYAll(GUI.CenterFormatType.Normal);
			return builder;
		}
	}

	/**
	 * Replaces each item's lore with its price lines and returns the page's own list, so the icons
	 * on the items themselves change.
	 */
	private List<ShopItem> getShopItems(OpenEvent event) {
		for (ShopItem item: event.getOpen().getItems()) {
			final List<String> lore = new ArrayList<>();

			lore.add("");

			for (ShopPrice price: item.getPrices())
				lore.add(" " + ChatColor.GRAY +
						price.getPrice(event.getPlayer()) + " " +
						price.getSpawner().getChatColor() +
						price.getSpawner().getName(true));

			item.setIcon(ItemUtil.setLore(item.getIcon(), lore));
		}

		return event.getOpen().getItems();
	}
}
