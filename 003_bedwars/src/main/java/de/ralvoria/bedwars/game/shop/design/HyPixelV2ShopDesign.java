/*
 * Lays out a shop inventory for a player. It shows category icons (a home entry plus one per
 * page), then a separator row whose panes mark the selected column, then either the open page's
 * items or a 7-wide quick-buy grid. The quick-buy grid is kept per player as a JSON array of item
 * names in player properties; getQuickBuyItems reads or auto-fills it and saveQuickBuyItems writes
 * it back. When the open event carries a ShopItem as data, open draws a placement menu instead,
 * where clicking a slot stores that item in the grid. Item clicks go to the builder's own item, or
 * to the design listener on shift-click.
 */
package de.ralvoria.bedwars.game.shop.design;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.ItemStackFactory;
import de.ralvoria.bedwars.api.gui.DecGUIItem;
import de.ralvoria.bedwars.api.gui.GUI;
import de.ralvoria.bedwars.api.gui.GUIItem;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.game.shop.ShopGUIBuilder;
import de.ralvoria.bedwars.game.shop.ShopItem;
import de.ralvoria.bedwars.ShopPage2;
import de.ralvoria.bedwars.game.shop.ShopPrice;
import de.ralvoria.bedwars.game.shop.SimpleShopGUIBuilder;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonNull;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonSyntaxException;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.ItemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class HyPixelV2ShopDesign extends ShopDesign {

	@Override
	public SimpleShopGUIBuilder open(OpenEvent event) {
		final ShopGUIBuilder builder = new ShopGUIBuilder(event);
		final Player p = event.getPlayer();

		// no pages available
		if (event.getPages().size() == 0) {
			// With no pages there is nothing to browse, so a three-row menu shows only a barrier
			// in its centre slot, column 4 and row 1.
			builder.setHeight(3);

			builder.setItemAt(
					ItemUtil.withDisplayName(
							ItemStackFactory.create(BedwarsMaterial.BARRIER),
							ChatColor.RED + "/"),
					4, 1);

			return builder;
		}

		// quick buy item selection
		if (event.getData() != null) {
			// Non-null data means a ShopItem is to be placed into the quick-buy grid, and the
			// placement menu replaces the normal layout entirely.
			drawQuickBuyPlaceMenu(builder, event, (ShopItem) event.getData());
			return builder;
		}

		// draw pages
		final ShopPage2 open = event.getOpen();

		{
			final ItemStack homeIcon = ItemStackFactory.create(BedwarsMaterial.NETHER_STAR);
			ItemUtil.withDisplayName(homeIcon, MessageBuilder.fromMessages(Message.Shop_D_HyPixelV2_QuickBuy_PageItem).done(p));

			// The home icon gets this lore only while a page is open, so when the quick-buy home
			// is shown its icon stays without lore, which the separator loop uses to pick the
			// highlighted column.
			if (open != null)
				ItemUtil.setLore(homeIcon, MessageBuilder.fromMessages(Message.Shop_D_HyPixelV2_ClickToView).done(p));

			builder.addHomeItem(homeIcon);
		}

		for (ShopPage2 page: event.getPages()) {
			ItemStack icon = ItemUtil.withDisplayName(page.getIcon(), ChatColor.GREEN + page.getDisplayName());

			// The open page keeps an icon without lore for the same reason as the home icon.
			if (open == null || page != open)
				icon = ItemUtil.setLore(icon, MessageBuilder.fromMessages(Message.Shop_D_HyPixelV2_ClickToView).done(p));

			// The icon with its name and lore is stored back on the page object, not only shown in
			// this menu.
			page.setIcon(icon);

			builder.addItem(page);
		}

		// center them, draw seperator
		builder.centerYAll(GUI.CenterFormatType.Normal);
		// One extra row is appended below the centered category icons to hold the separator panes.
		builder.setHeight(builder.getHeight() + 1);

		for (int x = 0; x < 9; x++) {
			// a column is highlighted when it contains an item without lore
			boolean highlighted = false;

			// Scans only the category rows above the separator; the first item without lore marks
			// the column as selected, choosing pane variant 13 instead of 7.
			for (int y = 0; y < builder.getHeight() - 1; y++) {
				GUIItem item = builder.getGui().getItemAt(x, y);

				if (item != null) {
					final List<String> list = (item != null ? ItemUtil.getLore2(item.getItemStack()) : null);

					if (list == null || list.size() == 0) {
						highlighted = true;
						break;
					}
				}
			}

			ItemStack item = ItemStackFactory.create(BedwarsMaterial.getStainedGlassPane(highlighted ? 13 : 7));
			item = ItemUtil.setLore(item, MessageBuilder.fromMessages(Message.Shop_D_HyPixelV2_Seperator_Items).done(p));
			item = ItemUtil.withDisplayName(item, MessageBuilder.fromMessages(Message.Shop_D_HyPixelV2_Seperator_Categories).done(p));

			builder.setItemAt(item, x, builder.getHeight() - 1);
		}

		// draw items
		{
			// Items start on the row right after the separator; for example, one category row plus
			// the separator gives startRow 2.
			final int startRow = builder.getHeight();

			builder.setHeight(6);

			// page items
			if (open != null) {
				for (ShopItem shopItem: open.getItems()) {
					final GUIItem guiItem = getFinalShopItem(shopItem, event, builder, true);

					if (guiItem != null)
						builder.addItem(guiItem, GUI.AddItemFlag.createWithin(1, 7, startRow, 6));
				}

				return builder;
			}

			// quick buy items
			else {
				// The grid has 7 columns and one row fewer than the space left; with startRow 2
				// that is (6 - 2 - 1) * 7 = 21 slots, and slot index y * 7 + x maps to column 1 +
				// x, row startRow + y.
				final ShopItem[] items = getQuickBuyItems(event, (6 - startRow - 1) * 7);

				if (items != null) {
					GUIItem emptyGUIItem = null;

					for (int y = 0; y < 6 - startRow - 1; y++) {
						for (int x = 0; x < 7; x++) {
							final ShopItem shopItem = items[y * 7 + x];
							GUIItem guiItem = shopItem != null ? getFinalShopItem(shopItem, event, builder, false) : null;

							if (guiItem == null) {
								// Every slot without an item, or whose item has no price, shares
								// one lazily created placeholder item.
								if (emptyGUIItem == null)
									emptyGUIItem = new DecGUIItem(getEmptyItem(p, 0));

								guiItem = emptyGUIItem;
							}

							builder.setItemAt(guiItem, 1 + x, y + startRow);
						}
					}

					return builder;
				}
			}

			// Reached only when the player has no properties, so the quick-buy area stays blank.
			return builder;
		}
	}

	/**
	 * Builds the placeholder pane for an empty quick-buy slot; mode 0 adds the lore used in the
	 * normal grid, mode 1 the lore used in the placement menu, and any other mode leaves no lore.
	 */
	private ItemStack getEmptyItem(Player p, int mode) {
		final ItemStack item = ItemStackFactory.create(BedwarsMaterial.RED_STAINED_GLASS_PANE);

		ItemUtil.withDisplayName(item, MessageBuilder.fromMessages(Message.Shop_D_HyPixelV2_QuickBuy_EmptySlot_Name).done(p));

		if (mode == 0)
			ItemUtil.setLore(item, MessageBuilder.fromMessages(Message.Shop_D_HyPixelV2_QuickBuy_EmptySlot_Description).done(p));
		else if (mode == 1)
			ItemUtil.setLore(item, MessageBuilder.fromMessages(Message.Shop_D_HyPixelV2_QuickBuy_Menu_Set).done(p));

		return item;
	}

	private void drawQuickBuyPlaceMenu(ShopGUIBuilder builder, OpenEvent event, ShopItem item) {
		final Player p = event.getPlayer();

		builder.setTitle(MessageBuilder.fromMessages(Message.Shop_D_HyPixelV2_QuickBuy_Menu_Title).done(p));
		builder.setHeight(6);

		// display item
		{
			final ItemStack displayItem = getShopItemBase(item, p, false);
			final ItemMeta m = displayItem.getItemMeta();
			List<String> lore = m.getLore();

			// Appends a blank line and the representing note after the cost line that
			// getShopItemBase put into the lore.
			lore.add("");
			lore.add(MessageBuilder.fromMessages(Message.Shop_D_HyPixelV2_QuickBuy_Menu_Representing).done(p));
			m.setLore(lore);

			displayItem.setItemMeta(m);
			builder.setItemAt(displayItem, 4, 0);
		}

		// the menu
		final int startRow = (int) Math.ceil((event.getPages().size() + 1) / 9D) + 1;
		final ShopItem[] items = getQuickBuyItems(event, (6 - startRow - 1) * 7);

		if (items != null) {
			for (int y = 0; y < 6 - startRow - 1; y++) {
				for (int x = 0; x < 7; x++) {
					final ShopItem itemAtSlot = items[y * 7 + x];

					ItemStack icon = null;

					if (itemAtSlot != null)
						icon = getShopItemBase(itemAtSlot, p, false);

					if (icon == null)
						icon = getEmptyItem(p, 1);
					else {
						final ItemMeta m = icon.getItemMeta();
						// An occupied slot shows its current item with only a replace hint,
						// dropping the cost line.
						m.setLore(Arrays.asList(MessageBuilder.fromMessages(Message.Shop_D_HyPixelV2_QuickBuy_Menu_Replace).done(p)));

						icon.setItemMeta(m);
					}

					// The final copy of the index lets each anonymous click handler write its own
					// slot of the shared items array.
					final int index = (y * 7 + x);
					final GUIItem guiItem = new GUIItem(icon) {

						@Override
						public void onClick(Player p, boolean right, boolean shift) {
							// Overwrites this slot in the array read when the menu was drawn,
							// persists the whole array, then runs the click of the builder's home
							// item.
							items[index] = item;

							HyPixelV2ShopDesign.this.saveQuickBuyItems(p, items);

							builder
							.getHomeGUIItem(new ItemStack(Material.AIR))
							.onClick(p, right, shift);
						}
					};

					builder.setItemAt(guiItem, 1 + x, startRow + y);
				}
			}

			return;
		}
	}

	@Nullable
	private ItemStack getShopItemBase(ShopItem item, Player p, boolean clickToPurchase) {
		// Only the first price is shown; two or more prices log a warning but still render, while
		// no price returns null so callers blank or skip the slot.
		if (item.getPrices().size() >= 2)
			Logger.warn("The HyPixelV2 shop design only displays 1 price per item!", "Shop");
		else if (item.getPrices().size() == 0)
			return null;

		final List<String> lore = new ArrayList<>();
		final ShopPrice price = item.getPrices().get(0);

		lore.add(
				MessageBuilder.fromMessages(Message.Shop_D_HyPixel_Cost)
						.replace("amount", price.getPrice(p)+"")
						.replace("type", price.getSpawner().getName(true))
						.replace("color", (price.getSpawner().getChatColor() != null ? price.getSpawner().getChatColor() : "")+"")
						.done(p));

		if (clickToPurchase) {
			lore.add("");
			// The second line depends on whether the player can currently afford at least one;
			// both variants receive the same placeholders.
			lore.add(MessageBuilder.fromMessages(item.getAmountPlayerCanBuy(p, false) > 0
					? Message.Shop_D_HyPixel_ClickToPurchase
					: Message.Shop_D_HyPixel_TooExpensive)
					.replace("amount", price.getPrice(p)+"")
					.replace("type", price.getSpawner().getName(true))
					.replace("color", (price.getSpawner().getChatColor() != null ? price.getSpawner().getChatColor() : "")+"")
					.done(p));
		}

		return ItemUtil.setLore(item.getIcon(), lore);
	}

	// gives back an clickable GUIItem
	@Nullable
	private GUIItem getFinalShopItem(ShopItem item, OpenEvent event, ShopGUIBuilder builder, boolean withAttachment) {
		final ItemStack icon = getShopItemBase(item, event.getPlayer(), true);

		if (icon == null)
			return null;

		// Shift-clicks go to the design listener with the item's page and the item itself; plain
		// clicks are forwarded to the builder's own GUIItem for this icon and item.
		final GUIItem guiItem = new GUIItem(icon) {

			@Override
			public void onClick(Player p, boolean right, boolean shift) {
				if (shift) {
					HyPixelV2ShopDesign.this.listener.onClick(p, item.getPage(), right, shift, item);
					return;
				}

				builder
				.getGUIItem(icon, item)
				.onClick(p, right, shift);
			}
		};

		// Only page items get the attachment; quick-buy grid items are created with withAttachment
		// false.
		if (withAttachment) // attach the shop item
			guiItem.attachment = item;

		return guiItem;
	}

	// quick buy items from the bedwars:shopdesign_hypixelv2_quickbuy property
	@Nullable
	private ShopItem[] getQuickBuyItems(OpenEvent event, int size) {
		final Player p = event.getPlayer();
		final PlayerProperties data = PlayerProperties.ofPlayer(p).orElse(null);

		if (data == null)
			return null;

		// Unfilled slots stay null, so a stored value that does not parse yields an all-empty grid
		// of the requested size.
		final ShopItem[] items = new ShopItem[size];
		final Optional<String> savedRaw = data.get("bedwars:shopdesign_hypixelv2_quickbuy");

		// get the ShopItems from the store
		if (savedRaw.isPresent()) {
			JsonArray arr = null;

			try {
				arr = BedwarsUtil.gson.fromJson(savedRaw.get(), JsonArray.class);
			} catch (JsonSyntaxException ignored){}

			if (arr == null)
				return items;

			// Entries beyond size are dropped, JSON nulls stay empty, and names that match no
			// current shop item resolve to null.
			for (int i = 0; i < Math.min(arr.size(), size); i++) {
				final JsonElement elm = arr.get(i);

				if (elm.isJsonNull())
					continue;

				items[i] = getShopItem(elm.getAsString(), event);
			}

			// Saving after a length mismatch pads or truncates the stored array to the current
			// grid size; if no name resolved, the save removes the property instead.
			if (arr.size() != items.length) // stored size differs, save again
				saveQuickBuyItems(p, items);

			return items;
		}

		// choose the items automatically
		else {
			// Each page fills one column, up to 7 pages, and its items go down that column, at
			// most size / 7 - 1 of them, so the bottom row stays empty; with size 21, page 0's
			// items land at indices 0 and 7 and page 1's at 1 and 8.
			final int maxRows = 7;
			final int maxCols = Math.max(size / 7 - 1, 0);
			int y = 0;

			for (ShopPage2 page: event.getPages()) {
				if (y == maxRows)
					break;

				int x = 0;

				for (ShopItem shopItem: page.getItems()) {
					if (x == maxCols)
						break;

					items[y + x * 7] = shopItem;

					x++;
				}

				y++;
			}

			// Saving right away means the next read uses the stored layout instead of recomputing
			// it, unless no page had items.
			saveQuickBuyItems(p, items);

			return items;
		}
	}

	/**
	 * Stores item names in slot order with JSON null for empty slots; an all-empty array removes
	 * the property, so the next read falls back to the automatic layout.
	 */
	private void saveQuickBuyItems(Player p, ShopItem[] items) {
		final Optional<PlayerProperties> optional = PlayerProperties.ofPlayer(p);

		if (!optional.isPresent())
			return;

		final JsonArray arr = new JsonArray();
		int elements = 0;

		for (int i = 0; i < items.length; i++) {
			final ShopItem item = items[i];

			if (item == null)
				arr.add(JsonNull.INSTANCE);
			else {
				arr.add(item.getName());
				elements++;
			}
		}

		if (elements >= 1)
			optional.get().set("bedwars:shopdesign_hypixelv2_quickbuy", BedwarsUtil.gson.toJson(arr));
		else
			optional.get().remove("bedwars:shopdesign_hypixelv2_quickbuy");
	}

	@Nullable
	public static ShopItem getShopItem(String name, OpenEvent event) {
		for (ShopPage2 page: event.getPages()) {
			for (ShopItem shopItem: page.getItems())
				if (shopItem.getName().equals(name))
					return shopItem;
		}

		return null;
	}
}
