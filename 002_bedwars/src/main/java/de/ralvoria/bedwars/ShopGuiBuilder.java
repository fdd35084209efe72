/*
 * Turns the shop pages and items into a GUI for one viewer. collectPages prepares the icons for
 * every registered page first, and its result feeds buildShopGui. buildShopGui gives the layout a
 * handler whose callbacks wrap pages, items and the home button in clickable entries. Those
 * callbacks route clicks back into ShopOpener to switch pages or buy items. Once the layout has
 * built its GUI, villager trades are tied back to their shop items, original lore is restored on
 * chest entries, and items with a forced slot are set aside for placement last.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.ShopGUIPostProcessEvent;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.api.game.shop.price.ShopPrice;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.gui.ClickableGUI;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.VillagerOffer;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

class ShopGuiBuilder {

	/**
	 * Returns null when the layout's build throws. Otherwise it returns a post-process event that
	 * carries the built GUI, which the caller fires before opening that GUI.
	 */
	static ShopGUIPostProcessEvent buildShopGui(final ShopLayout layout, @Nullable ShopPage page, @Nullable final Object layoutData, final Player viewer, @Nullable final Arena arena, final PlayerProperties playerProps, final List<ShopPage> pages, final ShopOpenCause cause){
		// Keyed by instance identity because the trade listener looks up the exact VillagerOffer
		// object that buildOffer created.
		final IdentityHashMap<VillagerOffer, ShopItem> villagerOfferToShopItem = new IdentityHashMap<>(0);
		
		final ShopInventoryHandler layoutHandler = new ShopInventoryHandler(layout, viewer, playerProps, Message.ofConfig(ConfigValue.dealer_title_gui).done(viewer), pages, page, layoutData){

			@Override
			public void refresh(){
				// Refreshing reopens the currently open page with the same layout data and this
				// handler, always on the main thread.
				MainThread.runSync(() -> ShopOpener.openShopWithEvents(viewer, arena, (InternalShopPage) getOpenPage(), layout, ShopOpenCause.CHANGE_PAGE, layoutData, this));
			}

			@Override
			public GUIItem build(ShopItem i){
				return new GUIItem(i.getIcon(), (p, leftClick, shiftClick) -> {
					// clear lore
					final ItemStack cloned = i.getIcon();
					ItemUtils.setLore(cloned, new String[0]);
					
					ItemUtils.withDisplayName(cloned, ChatColor.WHITE + i.getName());
					
					// buy item
					ShopOpener.buyItem(arena, p, (ShopItemImpl) i.getOriginal(), shiftClick, cause, true, null, page, layout, layoutData, this);
				}, i);
			}

			@Override
			public GUIItem build(ShopPage p, Object pageData){
				return new GUIItem(p.getIcon(), (pl, leftClick, shiftClick) -> {
					// Reopens only when the clicked page or its data differs from what is shown:
					// no page open, another page name, or data that differs in nullness or
					// equality. Clicking the icon of the current page with equal data does
					// nothing.
					if(page == null || !p.getName().equals(page.getName()) || (pageData != null && layoutData == null) || (pageData == null && layoutData != null) || (pageData != null && !pageData.equals(layoutData)))
						ShopOpener.openShopWithEvents(pl, arena, (InternalShopPage) p, layout, ShopOpenCause.CHANGE_PAGE, pageData, this);
				}, p);
			}

			@Override
			public VillagerOffer buildOffer(ShopItem i){
				final List<ShopPrice> prices = i.getPrices();
				// Turns a price into its display item, renamed with the price name and amount for
				// this viewer.
				final Function<ShopPrice, ItemStack> getPriceItem = (price) -> {
					final ItemStack stack = price.getDisplayItem(viewer);
					final ItemMeta meta = stack.getItemMeta();
					
					meta.setDisplayName(price.getDisplayName(viewer, price.getAmount(viewer)));
					stack.setItemMeta(meta);
					
					return stack;
				};
				final ItemStack icon = i.getIcon();
				final ItemMeta meta = icon.getItemMeta();
				final UUID offerId = VillagerOffer.getNextId();
				
				// register offer id
				ItemTags.getServerInfo().setTag(meta, "offer-id", new IntArrayNbtValue(offerId.getMostSignificantBits(), offerId.getLeastSignificantBits()));
				icon.setItemMeta(meta);
				
				// create offer
				final VillagerOffer offer;
				
				// One price fills only the first trade input. Otherwise the first two prices are
				// used, and any further prices do not appear in the offer.
				if(prices.size() == 1)
					offer = new VillagerOffer(icon, getPriceItem.apply(prices.get(0)));
				else
					offer = new VillagerOffer(icon, getPriceItem.apply(prices.get(0)), getPriceItem.apply(prices.get(1)));
				
				// map the offer instance to its item
				villagerOfferToShopItem.put(offer, i);
				
				return offer;
			}

			@Override
			public GUIItem buildHome(ItemStack icon){
				return new GUIItem(icon, (pl, leftClick, shiftClick) -> {
					if(page != null || layoutData != null){
						ShopOpener.openShopWithEvents(pl, arena, null, layout, ShopOpenCause.CHANGE_PAGE, null, this);
					}
				});
			}
			
		};
		GUI gui = null;
		
		// A failing layout is reported and yields null, which openShopWithEvents treats as nothing
		// to open.
		try{
			gui = layout.getHandler().build(layoutHandler);
		}catch(Throwable e){
			e.printStackTrace();
			return null;
		}
		
		// hook villager-gui trade listener
		if(!villagerOfferToShopItem.isEmpty() && gui instanceof VillagerGUI){
			((VillagerGUI) gui).registerTradeListener(event -> {
				// The trade is always cancelled; a purchase happens only through buyItem for a
				// known offer.
				event.setCancelled(true);
				
				final ShopItem i = villagerOfferToShopItem.get(event.getOffer());
				
				if(i != null){
					// The given stacks are passed to buyItem so that payment is taken from them
					// instead of from the player inventory.
					final ItemStack[] givenPrices = new ItemStack[]{
							event.getFirstGivenPrice(),
							event.getSecondGivenPrice()
					};
					
					// buy item
					ShopOpener.buyItem(arena, viewer, (ShopItemImpl) i.getOriginal(), event.isShiftClick(), cause, true, givenPrices, page, layout, layoutData, layoutHandler);
					
					// set items again
					event.getInventory().setItem(0, givenPrices[0]);
					event.getInventory().setItem(1, givenPrices[1]);
				}
			});
		}
		
		// apply slots
		if(gui instanceof ClickableGUI){
			final ClickableGUI chest = (ClickableGUI) gui;
			final List<Pair<GUIItem, Integer>> forcedSlots = new ArrayList<>(0);
			
			
			// find all force-slot items
			for(int i=0; i<chest.getSize(); i++){
				GUIItem guiItem = chest.getItem(i);
				
				if(guiItem == null || guiItem.getAttachement() == null)
					continue;
				
				int type = -1;
				ItemStack baseIcon = null;
				
				if(guiItem.getAttachement() instanceof ShopItem){
					type = 0;
					// The lore comes from the original icon because collectPages empties the lore
					// on the page icons it prepares.
					baseIcon = ((ShopItemImpl) guiItem.getAttachement()).getOriginal().getIcon();
				}else if(guiItem.getAttachement() instanceof ShopPage){
					type = 1;
					baseIcon = ((InternalShopPage) guiItem.getAttachement()).getOriginalPage().getIcon();
				}
				
				// copy lore from original
				if(baseIcon != null){
					final ItemMeta baseMeta = baseIcon.getItemMeta();
					
					if(baseMeta != null){
						final List<String> baseLore = baseMeta.getLore();
					
						if(baseLore != null){
							final ItemStack copy = guiItem.getItem();
							final ItemMeta copyMeta = copy.getItemMeta();
							
							copyMeta.setLore(baseLore);
							copy.setItemMeta(copyMeta);
							
							// override gui-item
							chest.setItem(guiItem = new GUIItem(copy, guiItem.getListener(), guiItem.getAttachement()), i);
						}
					}
				}
				
				// check for force-slot
				Integer slot = null;
				
				// type stays -1 for other attachments, so those entries are never moved.
				if(type == 0)
					slot = ((ShopItem) guiItem.getAttachement()).getForceSlot();
				else if(type == 1)
					slot = ((ShopPage) guiItem.getAttachement()).getForceSlot();
				
				// force set these items at the very end
				if(slot != null){
					// The original slot is emptied so the item appears only at its forced slot.
					chest.setItem((GUIItem) null, i);
					forcedSlots.add(new Pair<>(guiItem, slot));
				}
			}
			
			BedwarsGlobals.setGuiItems(chest, forcedSlots);
		}
		
		return new ShopGUIPostProcessEvent(viewer, layout, page, gui);
	}
	
	/**
	 * Returns every registered page, with icons prepared for this player and team, paired with the
	 * page whose name matches lastPage. The second value is null when lastPage is null or no page
	 * matches.
	 */
	static Pair<List<ShopPage>, ShopPage> collectPages(final Player player, @Nullable final Team team, @Nullable final ShopPage lastPage){
		final List<ShopPage> pages = new ArrayList<>(Hooks.shopPages.size());
		InternalShopPage current = null;
		
		for(InternalShopPage page:Hooks.shopPages.getPages()){
			// Pages that are not already clones are swapped for a clone before their icon and item
			// list are changed below.
			if(!page.isClone())
				page = (InternalShopPage) page.clone();
			
			// find current page
			if(lastPage != null && lastPage.getName().equals(page.getName()))
				current = page;
			
			// add page icon
			ItemStack icon = page.getIcon();
			
			// An empty display name leaves the icon's own name untouched.
			if(!page.getDisplayName().isEmpty())
				icon = ItemUtils.withDisplayName(page.getIcon(), ChatColor.WHITE + page.getDisplayName());
			
			if(ConfigValue.dye_block)
				icon = ItemUtils.applyTeamDye(icon, team);
			
			// Page icons lose their lore here; buildShopGui later copies it back from the original
			// page.
			page.setIcon(ItemTags.getServerInfo().prepareItem(ItemUtils.setLore(icon, new String[0])));
			pages.add(page);
			
			// add shop items
			for(final Iterator<ShopItemImpl> j = page.items.iterator(); j.hasNext(); ){
				final ShopItemImpl shopItem = j.next();
				
				// remove buy-group items of level 0
				if(shopItem.getInternalBuyGroup() != null && shopItem.getBuyGroupLevel() == 0){
					j.remove();
					continue;
				}
				
				icon = shopItem.getIcon();
				String name = shopItem.getDisplayName(player);
				
				if(!name.isEmpty())
					icon = ItemUtils.withDisplayName(shopItem.getIcon(), ChatColor.WHITE + name);
				
				if(ConfigValue.dye_block)
					icon = ItemUtils.applyTeamDye(icon, team);
				
				shopItem.setIcon(icon);
			}
		}
		
		return new Pair<>(pages, current);
	}
}
