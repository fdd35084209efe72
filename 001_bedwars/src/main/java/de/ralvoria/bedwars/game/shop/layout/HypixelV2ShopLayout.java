/*
 * Builds a chest shop GUI with category icons on top, a separator row that highlights the open
 * category, and a seven-column content area below. When quick-buy is enabled and no page is open,
 * the content area shows the player's quick-buy slots. These are kept as a JSON array in the
 * player's properties and regenerated from the pages or the configured defaults when absent or
 * unreadable. If the open event carries a shop item as data, a placement menu is drawn instead,
 * where clicking a slot stores that item there. getShopItemBase assembles item icons and lore, and
 * getFinalShopItem wraps them with a listener that turns shift-clicks into quick-buy actions.
 */
package de.ralvoria.bedwars.game.shop.layout;

import de.ralvoria.bedwars.MessageBuilder;

import de.ralvoria.bedwars.api.arena.picker.condition.ArenaConditionGroup;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutHandler.OpenEvent;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;
import de.ralvoria.bedwars.Arena2;
import de.ralvoria.bedwars.api.player.PlayerProperties;
import de.ralvoria.bedwars.AbstractShopLayoutHandler;
import de.ralvoria.bedwars.BuyGroupImpl;
import de.ralvoria.bedwars.ShopItem2;
import de.ralvoria.bedwars.Message;
import de.ralvoria.bedwars.ItemUtils;
import de.ralvoria.bedwars.MaterialUtil;
import de.ralvoria.bedwars.ItemFactory;
import de.ralvoria.bedwars.MaterialMapping;
import de.ralvoria.bedwars.ItemKind;
import de.ralvoria.bedwars.ServerVersion;
import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.Registries;
import de.ralvoria.bedwars.ConfigUtil;
import de.ralvoria.bedwars.MBedwars;
import de.ralvoria.bedwars.NumberFormatter;
import de.ralvoria.bedwars.Scheduler;
import de.ralvoria.bedwars.ServiceRegistry;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonNull;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.ClickListener;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class HypixelV2ShopLayout extends AbstractShopLayoutHandler {

	/**
	 * Defaults used until readConfigProperties runs; the icon and separator stacks act as
	 * templates and are cloned before being changed.
	 */
	private boolean isQuickbuyEnabled = true, quickBuyGenerateAutomatic = true;
	private List<String> quickBuyDefaultItems = new ArrayList<>();
	private ItemStack quickbuyIcon = ItemFactory.create(MaterialMapping.NETHER_STAR);
	private ItemStack seperatorMaterialInactive = ItemFactory.create(MaterialMapping.GRAY_STAINED_GLASS_PANE);
	private ItemStack seperatorMaterialActive = ItemFactory.create(MaterialMapping.GREEN_STAINED_GLASS_PANE);

	@Override
	public void readConfigProperties(ConfigurationSection section){
		this.isQuickbuyEnabled = section.getBoolean("quickbuy-enabled", this.isQuickbuyEnabled);
		this.quickbuyIcon = readItemStack(section, "quickbuy-icon", this.quickbuyIcon);
		// Unlike the other keys, a missing entry resets this flag to true rather than keeping the
		// current field value.
		this.quickBuyGenerateAutomatic = section.getBoolean("quickbuy-generate-automatic", true);
		// A missing key gives an empty list, so the config-based default quick-buy then starts
		// with every slot empty.
		this.quickBuyDefaultItems = section.getStringList("quickbuy-default-items");

		this.seperatorMaterialInactive = readItemStack(section, "seperator-material-inactive",this.seperatorMaterialInactive);
		this.seperatorMaterialActive = readItemStack(section, "seperator-material-active", this.seperatorMaterialActive);
	}

	@Override
	public void writeConfigProperties(ConfigurationSection section){
		section.set("quickbuy-enabled", this.isQuickbuyEnabled);
		// Item stacks are stored as keys from ItemUtils.toKey so readItemStack can turn them back
		// into stacks on the next read.
		section.set("quickbuy-icon", ItemUtils.toKey(this.quickbuyIcon));
		section.set("quickbuy-generate-automatic", this.quickBuyGenerateAutomatic);
		section.set("quickbuy-default-items", this.quickBuyDefaultItems);
		section.set("seperator-material-inactive", ItemUtils.toKey(this.seperatorMaterialInactive));
		section.set("seperator-material-active",ItemUtils.toKey(this.seperatorMaterialActive));
	}

	@Override
	public GUI build(final OpenEvent event){
		// The GUI starts with zero rows and grows as rows of icons, the separator and the content
		// area are added.
		final ChestGUI gui = new ChestGUI(0, event.getSituationalGUITitle());
		final Player player = event.getPlayer();
		final Arena2 arena = event.getArena() != null ? (Arena2) event.getArena().getNative() : null;

		// With no pages there is nothing to browse, so a three-row GUI shows only a barrier in the
		// middle slot.
		if(event.getPages().isEmpty()){ // there are no pages...
			gui.setHeight(3);

			final ItemStack item = ItemUtils.setDisplayName(ItemFactory.create(MaterialMapping.BARRIER), ChatColor.RED+"/");

			gui.setItem(item, 4, 1);
			return gui;
		}

		// Event data holding a shop item means the player asked to place that item into quick-buy,
		// so the placement menu replaces the normal view.
		if(this.isQuickbuyEnabled && event.getData() != null){ // draw "place in quick-by" menu
			this.drawQuickBuyPlaceMenu(gui, event, arena, (ShopItem) event.getData());
			return gui;
		}

		// pre-format page itemStack to Quickbuy/page format
		ShopPage openedPage = event.getOpenPage();

		// Without quick-buy there is no home view to show, so the first page is opened. The title
		// is read again after the page is set on the event.
		if(openedPage == null && !this.isQuickbuyEnabled){
			event.setOpenPage(openedPage = event.getPages().get(0)); // we need a page opened this way, so set the event's page
			gui.setTitle(event.getSituationalGUITitle());
		}

		// The quick-buy icon is added before the page icons so it takes the first slot. That is
		// slot 0, which the separator highlights when no page is open.
		if(this.isQuickbuyEnabled){
			ItemStack quickbuyItem = this.quickbuyIcon.clone();

			ItemUtils.setDisplayName(quickbuyItem, MessageBuilder.ofConfig(Message.Shop_D_HyPixelV2_QuickBuy_PageItem).done(player));

			// The "click to view" lore appears only while a page is open, because otherwise the
			// quick-buy view is already showing.
			if(openedPage != null)
				ItemUtils.setLore(quickbuyItem, MessageBuilder.ofConfig(Message.Shop_D_HyPixelV2_ClickToView).done(player));

			gui.addItem(event.buildHome(quickbuyItem));
		}

		for(ShopPage page: event.getPages()){
			ItemStack icon = ItemUtils.setDisplayName(page.getIcon(), ChatColor.GREEN + page.getDisplayName());

			// The open page's icon gets no "click to view" lore; every other page icon does.
			if(openedPage == null || page != openedPage) // only show CURSOR info if it's not the current page
				ItemUtils.setLore(icon, MessageBuilder.ofConfig(Message.Shop_D_HyPixelV2_ClickToView).done(player));

			// The decorated icon is stored back on the page object before event.build(page) turns
			// it into a GUI item.
			page.setIcon(icon);

			gui.addItem(event.build(page));
		}

		int nQuickbuy = this.isQuickbuyEnabled ? 1 : 0;
		int activeSlot = 0;

		// activeSlot picks which separator pane is green. For example, with quick-buy on and the
		// open page at index 2 with no forced slot, it is (2+1) % WIDTH = 3 when WIDTH exceeds 3.
		// A forced slot is also reduced modulo WIDTH.
		if(openedPage != null){
			if(openedPage.getForceSlot() != null)
				activeSlot = openedPage.getForceSlot() % ChestGUI.WIDTH;
			else
				activeSlot = (event.getPages().indexOf(openedPage) + nQuickbuy) % ChestGUI.WIDTH;
		}

		// draw seperator
		gui.setHeight(gui.getHeight()+1);

		// One pane per column fills the separator row that was just added as the last row.
		for(int i = 0; i < ChestGUI.WIDTH; i++){
			ItemStack seperator = (activeSlot == i ? this.seperatorMaterialActive : this.seperatorMaterialInactive).clone();

			seperator = ItemUtils.setLore(seperator, MessageBuilder.ofConfig(Message.Shop_D_HyPixelV2_Seperator_Items).done(player));
			seperator = ItemUtils.setDisplayName(seperator, MessageBuilder.ofConfig(Message.Shop_D_HyPixelV2_Seperator_Categories).done(player));

			gui.setItem(seperator, i, gui.getHeight()-1);
		}

		// draw items
		int contentStart = gui.getHeight();

		// setup content gui field
		gui.setHeight(6);

		// Page items are added in order into the region bounded by columns 1 to 7 from
		// contentStart to row 6, leaving the outer columns empty.
		if(openedPage != null){ // fill in content based on given shop page

			for(ShopItem shopItem: openedPage.getVisiblePageItems((arena != null ? arena.getApiArena() : null), player)){
				final GUIItem item = this.getFinalShopItem(shopItem, arena, event, true, gui);

				if(item != null)
					gui.addItem(item, AddItemCondition.within(1, 7, contentStart, 6));
			}
		}else{ // fill in content based on the quick buy (quick buy)
			// The slot count equals the rows between the separator and the last row times 7. For
			// example, contentStart 2 gives 3 rows and 21 slots.
			final ShopItem[] quickBuyItems = this.getQuickBuyItems(arena, event, (6-contentStart-1)*7);

			if(quickBuyItems != null){
				GUIItem emptyItem = null;

				for(int row = 0; row < 6-contentStart-1; row++){
					for(int fieldX = 0; fieldX < 7; fieldX++){
						final int i = row*7+fieldX;

						ShopItem shopItem = quickBuyItems[i];
						// For a stacked buy group, the slot shows the first item for the player's
						// current group state, so it follows the player's progress within that
						// group.
						if(shopItem != null && shopItem.hasBuyGroup()){
							final BuyGroupImpl group = (BuyGroupImpl) shopItem.getBuyGroup();

							if(arena != null && group.isStacked()){
								Collection<? extends ShopItem> items = group.getItems(arena.getBuyGroupState(player, group));

								if(items != null && items.stream().findFirst().isPresent())
									shopItem = items.stream().findFirst().get();
							}
						}

						// x is shifted by one so quick-buy items sit in columns 1 to 7, matching
						// the page-content region.
						final int x = 1+fieldX;
						final int y = contentStart+row;

						GUIItem item = null;

						if(shopItem != null)
							item = this.getFinalShopItem(shopItem, arena, event, false, gui, quickBuyItems, i, x, y);

						// A single placeholder GUIItem is created lazily and reused for every
						// empty slot.
						if(item == null){ // no item given
							if(emptyItem == null){ // lets create "dummy"
								emptyItem = new GUIItem(getEmptyItem(player, 0), ClickListener.Silent.INSTANCE);
							}

							item = emptyItem;
						}

						gui.setItem(item, x, y);
					}
				}
			}
		}

		return gui;
	}

	/**
	 * Mode 0 gives the empty-slot description used in the shop view, and mode 1 the "set" hint
	 * used in the placement menu. Any other mode leaves the lore unset.
	 */
	private ItemStack getEmptyItem(Player player, int mode){
		final ItemStack emptyItem = ItemFactory.create(MaterialMapping.RED_STAINED_GLASS_PANE);

		ItemUtils.setDisplayName(emptyItem, MessageBuilder.ofConfig(Message.Shop_D_HyPixelV2_QuickBuy_EmptySlot_Name).done(player));

		if(mode == 0){
			ItemUtils.setLore(emptyItem, MessageBuilder.ofConfig(Message.Shop_D_HyPixelV2_QuickBuy_EmptySlot_Description).done(player));
		}else if(mode == 1){
			ItemUtils.setLore(emptyItem, MessageBuilder.ofConfig(Message.Shop_D_HyPixelV2_QuickBuy_Menu_Set).done(player));
		}

		return emptyItem;
	}

	// quick buy (quickbuy)
	private void drawQuickBuyPlaceMenu(ChestGUI gui, OpenEvent event, @Nullable Arena2 arena, final ShopItem shopItem){
		final Player player = event.getPlayer();

		// The quick-buy menu title replaces the page title only when the GUI title is meant to
		// follow the shop page.
		if(event.isGUITitleAsShopPage())
			gui.setTitle(MessageBuilder.ofConfig(Message.Shop_D_HyPixelV2_QuickBuy_Menu_Title).done(player));

		// draw item
		gui.setHeight(6);

		{
			// The item being placed is previewed in the top centre slot, with a blank line and a
			// "representing" line appended to its lore.
			final ItemStack item = this.getShopItemBase(shopItem, arena, player, false, false);
			final ItemMeta itemMeta = item.getItemMeta();
			final List<String> lore = itemMeta.getLore();

			lore.add("");
			lore.add(MessageBuilder.ofConfig(Message.Shop_D_HyPixelV2_QuickBuy_Menu_Representing).done(player));

			itemMeta.setLore(lore);
			item.setItemMeta(itemMeta);

			gui.setItem(item, 4, 0);
		}

		// draw items
		final int contentStart = (int) Math.ceil(((double) event.getPages().size() + 1) / ChestGUI.WIDTH) + 1;
		// getQuickBuySlotsCount uses the same row formula as the loop below, so the array length
		// matches the rows times 7 drawn here. For example, with 5 pages and a WIDTH of at least
		// 6, contentStart is 2, giving 3 rows and 21 slots.
		final int nItems = getQuickBuySlotsCount(event.getPages().size());
		// The stored array is loaded using the arena the player is currently in, as returned by
		// the arena manager.
		final ShopItem[] quickBuyItems = this.getQuickBuyItems(ServiceRegistry.arenaManager.getArenaOfPlayer(player), event, nItems);

		for(int row = 0; row < 6-contentStart-1; row++){
			for(int fieldX = 0; fieldX < 7; fieldX++){
				final ShopItem shopItem0 = quickBuyItems[row*7+fieldX];

				ItemStack item = null;

				// get item
				if(shopItem0 != null)
					item = this.getShopItemBase(shopItem0, arena, player, false, true);

				// if item null, set placeholder
				if(item == null)
					item = this.getEmptyItem(player, 1);
				else{
					// else set item to "REPLACE"

					final ItemMeta itemMeta = item.getItemMeta();

					// Occupied slots show only a "replace" line, since clicking them overwrites
					// whatever is there.
					itemMeta.setLore(Collections.singletonList(MessageBuilder.ofConfig(Message.Shop_D_HyPixelV2_QuickBuy_Menu_Replace).done(player)));

					item.setItemMeta(itemMeta);
				}

				// setup item
				final int fieldX2 = fieldX;
				final int fieldY = row;

				// Clicking a slot first clears every slot holding the same original item, so the
				// item ends up in one slot only. It then stores the item at the clicked position
				// and saves. The home button's listener is invoked to return to the quick-buy
				// view; its AIR icon is never shown.
				gui.setItem(item, 1+fieldX, contentStart+row, (player2, isRightClick, isShiftClick) -> {
					for(int i2 = 0; i2 < quickBuyItems.length; i2++){
						ShopItem shopItem1 = quickBuyItems[i2];

						if(shopItem1 != null && shopItem1.getOriginal() == shopItem.getOriginal())
							quickBuyItems[i2] = null;
					}

					quickBuyItems[fieldY*7+fieldX2] = shopItem;

					saveQuickBuyItems(event, quickBuyItems);

					event.buildHome(new ItemStack(Material.AIR)).getListener().onClick(player, isRightClick, isShiftClick);
				});
			}
		}
	}

	@Nullable
	private ItemStack getShopItemBase(final ShopItem shopItem, @Nullable Arena2 arena, Player player, boolean displayAction, boolean right){
		// An item with two or more prices logs a warning and displays only its first price. An
		// item with no price returns null, which callers treat as an empty slot.
		if(shopItem.getPrices().size() >= 2) // display error
			Logger.warn("The HyPixelV2 shop layout only displays 1 price per item!", "Shop");
		else if(shopItem.getPrices().isEmpty())
			return null;

		// create item and setup item
		final ItemStack item = shopItem.getIcon();
		final ItemMeta itemMeta = item.getItemMeta();
		final ShopPrice price = shopItem.getPrices().get(0);
		final int priceAmount = price.getAmount(player);
		// The purchasable quantity decides the name colour: green when at least one can be bought,
		// red otherwise.
		final int quantity = shopItem.calcPurchasableQuantity(player);
		final String txtName = shopItem.getDisplayName(player);

		if(!txtName.isEmpty())
			itemMeta.setDisplayName((quantity > 0 ? ChatColor.GREEN : ChatColor.RED) + txtName);

		final List<String> lore = new ArrayList<>();
		final String description = shopItem.getDescription(player);

		// description, price etc.
		lore.add(MessageBuilder.ofConfig(Message.Shop_D_HyPixel_Cost)
				.setPlaceholder("amount", priceAmount)
				.setPlaceholder("type", price.getDisplayName(player, priceAmount))
				.setPlaceholder("color", "")
				.done(player));

		if(description != null){
			// Literal backslash-n sequences in the description become real line breaks before the
			// lines are wrapped and coloured gray.
			final String descriptionWithProperLines = description.replace("\\n", "\n");

			lore.add("");
			lore.addAll(NumberFormatter.wrapLines(descriptionWithProperLines.split("\n"), ChatColor.GRAY, 28, 50));
		}

		// state/action of item: purchase state for shop and quick buy, action for quick buy menu
		if(displayAction){
			// The action lines appear only for clickable shop entries. right is true for items
			// already in a quick-buy slot, so they offer removal rather than adding.
			lore.add("");

			// quick buy specific
			if(this.isQuickbuyEnabled)
				lore.add(MessageBuilder.ofConfig(right ? Message.Shop_D_HyPixelV2_QuickBuy_Remove_Item : Message.Shop_D_HyPixelV2_QuickBuy_Add_Item).done(player));

			// default
			lore.add(MessageBuilder.ofConfig(this.getPurchaseStateLore(shopItem, arena, player, quantity))
					.setPlaceholder("amount", priceAmount)
					.setPlaceholder("type", ChatColor.stripColor(price.getDisplayName(player, priceAmount))) // ignore color
					.setPlaceholder("color", "")
					.done(player));
		}

		// Dropping trailing blank lines keeps the lore from ending in an empty line, for example
		// when the wrapped description ends with one.
		removeTrailingEmptyLines(lore);

		itemMeta.setLore(lore);
		item.setItemMeta(itemMeta);

		return ItemUtils.hideAttributes(item);
	}

	/**
	 * Blank lines at the end of the lore are dropped.
	 */
	private static void removeTrailingEmptyLines(List<String> lore){
		// Removing from the end one line at a time stops at the first non-empty line or when the
		// list is empty.
		while(!lore.isEmpty() && lore.get(lore.size() - 1).isEmpty())
			lore.remove(lore.size() - 1);
	}

	/**
	 * Chooses the lore message for the item's purchase state from the player's stored buy-group
	 * level. With no stored level, the level is the group's lowest level minus one; for lowest
	 * level 1 that is 0, so an item at level 1 is not yet unlocked.
	 */
	private Message getPurchaseStateLore(ShopItem shopItem, @Nullable Arena2 arena, Player player, int quantity){
		final BuyGroupImpl group = (BuyGroupImpl) shopItem.getBuyGroup();

		if(group != null && arena != null){
			final Map<BuyGroupImpl, Integer> levels = arena.buyGroupLevels.get(player);
			final Integer storedLevel = levels != null ? levels.get(group.getOriginal()) : null;
			final int levelPlayer = storedLevel != null ? storedLevel : group.getOriginal().getLowestLevel()-1;

			// A stacked group whose top level has been reached shows as maxed; otherwise, reaching
			// the item's own level shows it as unlocked.
			if(group.isStacked() && levelPlayer >= group.getHighestLevel())
				return Message.Shop_D_HyPixel_Maxed;

			if(levelPlayer >= shopItem.getBuyGroupLevel())
				return Message.Shop_D_HyPixel_Unlocked;
		}

		// Items outside any buy group, or with no arena, fall back to price affordability.
		return quantity > 0 ? Message.Shop_D_HyPixel_ClickToPurchase : Message.Shop_D_HyPixel_TooExpensive;
	}

	@Nullable
	private GUIItem getFinalShopItem(ShopItem shopItem, @Nullable Arena2 arena, OpenEvent event, boolean displayAction, final ChestGUI gui){
		// Index and coordinates of -1 mark the item as not sitting in a quick-buy slot, which
		// getShopItemBase and the shift-click handler both check.
		return this.getFinalShopItem(shopItem, arena, event, displayAction, gui, null, -1, -1, -1);
	}

	@Nullable
	private GUIItem getFinalShopItem(
			ShopItem shopItem,
			@Nullable Arena2 arena,
			final OpenEvent event,
			boolean displayAction,
			final ChestGUI gui,
			final ShopItem[] quickBuyItems,
			final int quickBuyItemIndex,
			final int x,
			final int y){
		final Player player = event.getPlayer();
		final ItemStack item = this.getShopItemBase(shopItem, arena, player, true, quickBuyItemIndex >= 0);

		if(item == null)
			return null;

		// Without quick-buy, the decorated icon is set on the shop item and the event's own GUI
		// item is returned unchanged.
		if(!this.isQuickbuyEnabled){
			shopItem.setIcon(item);
			return event.build(shopItem);
		}else{
			// With quick-buy, the event's listener is wrapped: normal clicks pass through to it,
			// while shift-clicks are intercepted.
			final ClickListener listener = event.build(shopItem).getListener();

			final ClickListener proxyListener = new ClickListener.Proxy(listener){

				@Override
				public void onClick(Player player, boolean rightClick, boolean shiftClick){
					if(shiftClick){
						// Shift-click handling runs on the main thread and first records the
						// quick-buy modification time as an ISO offset timestamp in the player
						// properties.
						Scheduler.runOnMainThread(() -> {
							// update modification date
							event.getPlayerProperties().set("bedwars:shopdesign_hypixelv2_quickbuy_moddate",
									DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now()));

							// In a quick-buy slot, a shift-click empties that slot, saves the
							// array and redraws the slot as the placeholder. On a page, it calls
							// the listener built from the item's page and the item, with shift
							// set, in a task run by the Bukkit scheduler.
							if(quickBuyItemIndex >= 0 && quickBuyItems != null){
								quickBuyItems[quickBuyItemIndex] = null;
								saveQuickBuyItems(event, quickBuyItems);

								gui.setItem(new GUIItem(getEmptyItem(player, 0), ClickListener.Silent.INSTANCE), x, y);
							}else{
								Bukkit.getScheduler().runTask(MBedwars.instance, () -> {
									event.build(shopItem.getPage(), shopItem).getListener().onClick(player, rightClick, true);
								});
							}
						});
					}else
						super.onClick(player, rightClick, shiftClick);
				}
			};

			final GUIItem guiItem = new GUIItem(item, proxyListener);

			// Only entries drawn with action lore carry the shop item as attachment.
			if(displayAction)
				guiItem.setAttachement(shopItem);

			return guiItem;
		}
	}

	/* quick buy logic */
	private ShopItem[] getQuickBuyItems(@Nullable Arena2 arena, final OpenEvent event, int nItems){
		return this.getQuickBuyItems(arena, (PlayerProperties) event.getPlayerProperties(), nItems, event.getPages());
	}

	/**
	 * A load that throws is logged with the player's UUID and treated like missing data. In both
	 * cases defaults are generated and saved at once, so later opens read them back.
	 */
	public ShopItem[] getQuickBuyItems(@Nullable Arena2 arena, final PlayerProperties properties, int nItems, final Collection<? extends ShopPage> pages){
		ShopItem[] quickBuyItems = null;

		try{
			quickBuyItems = loadQuickBuyItems(arena, properties, nItems, pages);
		}catch(Exception e){
			// whoops, something corrupted
			Logger.error("HyPixelV2 quick buy of "+properties.getPlayerUUID()+" got corrupted");
			e.printStackTrace();
		}

		if(quickBuyItems == null) // fill in default items
			saveQuickBuyItems(properties, quickBuyItems = this.randomizeQuickBuyItems(nItems, pages));

		return quickBuyItems;
	}

	private static ShopItem[] loadQuickBuyItems(@Nullable Arena2 arena, final PlayerProperties properties, int nItems, final Collection<? extends ShopPage> pages){
		Optional<String> optQuickBuyItems = properties.get("bedwars:shopdesign_hypixelv2_quickbuy");

		if(!optQuickBuyItems.isPresent())
			return null;

		final JsonArray array = ConfigUtil.GSON.fromJson(optQuickBuyItems.get(), JsonArray.class);

		if(array == null)
			return null;

		// The result always has nItems slots: stored entries past that count are ignored, and
		// missing ones stay null.
		final ShopItem[] quickBuyItems = new ShopItem[nItems];

		for(int i = 0; i < Math.min(array.size(), nItems); i++){
			final JsonElement e0 = array.get(i);

			if(e0.isJsonNull())
				continue;

			String name = null;
			Material icon = null;

			// Each entry is either an object with a name and an icon material or a bare name. A
			// bare name leaves the icon null, which matches any icon in getShopItem.
			if(e0.isJsonObject()){
				final JsonObject obj = e0.getAsJsonObject();

				name = obj.get("name").getAsString();
				icon = MaterialUtil.parseMaterial(obj.get("icon").getAsString());
			}else if(e0.isJsonPrimitive())
				name = e0.getAsString();

			if(name != null)
				quickBuyItems[i] = getShopItem(arena, name, icon, pages);
		}

		// When the stored length differs from the slot count, the trimmed or padded array is
		// written back. For example, 28 stored entries with 21 slots are saved again as 21.
		if(array.size() != quickBuyItems.length)
			saveQuickBuyItems(properties, quickBuyItems);

		return quickBuyItems;
	}

	private ShopItem[] randomizeQuickBuyItems(int nItems, final Collection<? extends ShopPage> pages){
		final ShopItem[] items = new ShopItem[nItems];
		final int nColumns = 7;
		// Each page fills one column from the top, with one row fewer than the slot rows. For
		// example, 21 slots give 3 rows, so 2 items per column and the last row stays empty.
		final int nMaxPerGroup = Math.max((nItems / nColumns) - 1, 0);

		final List<BuyGroupImpl> groupsDone = new ArrayList<>();
		int column = 0;

		if(this.quickBuyGenerateAutomatic){ // let plugin generate them from the pages
			for(final ShopPage page: pages){
				// At most seven pages contribute, one per column.
				if(column == 7) // we have all columns full
					break;

				// fill column
				int i = 0;

				for(final ShopItem shopItem: page.getItems()){
					if(i == nMaxPerGroup)
						break;

					// dont add item if we have another item in the same stacked buy-group
					if(shopItem.hasBuyGroup()){
						// Items of a stacked buy group are tracked by their original group, so
						// only the first one met across all pages is placed.
						final BuyGroupImpl group = ((BuyGroupImpl) shopItem.getBuyGroup()).getOriginal();

						if(group.isStacked()){
							if(groupsDone.contains(group))
								continue;
							else
								groupsDone.add(group);
						}
					}

					// The slot index moves down the column by adding one row of 7 per item.
					items[column + i*nColumns] = shopItem;
					i++;
				}

				column++;
			}
		}else{ // load from config
			// Configured keys fill slots in order; blank or unknown keys leave their slot empty.
			for(int i = 0; i < Math.min(nItems, this.quickBuyDefaultItems.size()); i++){
				final String key = this.quickBuyDefaultItems.get(i);
				Optional<? extends ShopItem> shopItem = key != null && !key.isEmpty() ? Registries.shopItems.find(key) : Optional.empty();

				if(shopItem.isPresent())
					items[i] = shopItem.get();
			}
		}

		return items;
	}

	private static void saveQuickBuyItems(final OpenEvent event, final ShopItem[] items){
		saveQuickBuyItems((PlayerProperties) event.getPlayerProperties(), items);
	}

	/**
	 * Empty slots are written as JSON null so the other items keep their positions. Each item is
	 * saved by the name and icon material of its original definition.
	 */
	public static void saveQuickBuyItems(final PlayerProperties properties, final ShopItem[] items){
		final JsonArray array = new JsonArray();
		int nItems = 0;

		for(ShopItem item: items){
			if(item == null)
				array.add(JsonNull.INSTANCE);
			else{
				final ShopItem2 def = (ShopItem2) item.getOriginal();
				final JsonObject obj = new JsonObject();

				obj.addProperty("name", def.getName());
				obj.addProperty("icon", MaterialUtil.toName(def.icon.getType()));

				array.add(obj);

				nItems++;
			}
		}

		// If every slot is empty the property is removed, so the next load finds nothing and
		// regenerates the defaults.
		if(nItems >= 1)
			properties.set("bedwars:shopdesign_hypixelv2_quickbuy", ConfigUtil.GSON.toJson(array));
		else
			properties.remove("bedwars:shopdesign_hypixelv2_quickbuy");
	}

	@Nullable
	private static ShopItem getShopItem(@Nullable Arena2 arena, String name, @Nullable Material iconType, final Collection<? extends ShopPage> pages){
		MaterialMapping iconTypeRedWool = null;

		// On servers at minor version 13 or above, the red variant of the stored icon's colour
		// group is looked up for a looser match.
		if(iconType != null && ServerVersion.getCurrentHandler().getMinorVersion() >= 13){
			final MaterialMapping item = MaterialMapping.findByMaterial(iconType, ItemKind.ITEM);

			if(item != null && item.getVariant() != null)
				iconTypeRedWool = item.getVariant().getGroup().byColor(DyeColor.RED);
		}

		for(ShopPage page: pages){
			for(ShopItem shopItem: page.getItems()){
				final ShopItem2 def = (ShopItem2) shopItem.getOriginal();
				// An exact match needs the same name and, when an icon was stored, the same icon
				// material.
				boolean found = (iconType == null || def.icon.getType() == iconType) && def.getName().equals(name);

				// no exact match; compare the red color variants of both icons
				if(!found && iconTypeRedWool != null){
					final MaterialMapping defIconMat = MaterialMapping.findByMaterial(def.icon.getType(), ItemKind.ITEM);

					if(defIconMat == null || defIconMat.getVariant() == null)
						continue;

					found = defIconMat.getVariant().getGroup().byColor(DyeColor.RED) == iconTypeRedWool;
				}

				// check arena restriction
				final ArenaConditionGroup restriction = def.getRestriction();

				// A match is returned only if there is no arena, no restriction, or the arena
				// passes the item's restriction.
				if(found && (arena == null || restriction == null || restriction.check(arena.getApiArena())))
					return shopItem;
			}
		}

		return null;
	}

	public static int getQuickBuySlotsCount(int nPages){
		// Rows left for quick-buy are 4 minus the rows taken by the page icons plus the quick-buy
		// icon, never below zero. For example, 5 pages with a WIDTH of at least 6 need 1 row,
		// leaving 3 rows and 21 slots.
		final int nRows = Math.max(0, 4 - (int) Math.ceil(((double) nPages+1) / ChestGUI.WIDTH));
		final int nColumns = 7;

		return nRows*nColumns;
	}
}
