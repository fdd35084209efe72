/*
 * Opens the shop GUI for a player and carries out purchases made in it. Opening clones the design
 * and every configured page, then prepares page and item icons (names, team dye, enchantments). It
 * then loads the player's properties and lets the design build the GUI. Clicks return through a
 * listener that either reopens the shop on another page or calls buy. buy fires a ShopBuyEvent
 * carrying the problems found by getProblems and stops at the first one; otherwise it records
 * one-time purchases and buy-group levels in the arena before taking payment and giving products.
 */
package de.ralvoria.bedwars.game.shop;

import de.ralvoria.bedwars.ShopPage2;
import de.ralvoria.bedwars.SoundEffects;
import de.ralvoria.bedwars.api.ShopOpenType;
import de.ralvoria.bedwars.api.event.PlayerOpenShopEvent;
import de.ralvoria.bedwars.api.event.ShopBuyEvent;
import de.ralvoria.bedwars.api.event.ShopBuyEvent.ShopBuyProblem;
import de.ralvoria.bedwars.api.event.ShopGUIBuildEvent;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.config.ShopConfig;
import de.ralvoria.bedwars.game.DropType;
import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.Arena2;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.game.shop.design.ShopDesign;
import de.ralvoria.bedwars.game.shop.design.ShopDesignData;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.ItemUtil;
import de.ralvoria.bedwars.util.Profiler;
import de.ralvoria.bedwars.versions.Version;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Shop {

	/**
	 * A null arena only prints a stack trace and returns. Listeners of the open event can cancel
	 * the opening or swap the design that is used.
	 */
	public static void eOpen(Player p, Arena2 arena, ShopOpenType type){
		if(arena == null){
			new NullPointerException("arena is null").printStackTrace();
			return;
		}

		final PlayerOpenShopEvent event = new PlayerOpenShopEvent(p, ShopConfig.design);

		Bukkit.getPluginManager().callEvent(event);

		if(event.isCancelled())
			return;

		open(p, arena, null, event.getDesign(), type);
	}

	/**
	 * These overloads fill missing arguments with null and the configured ShopConfig.design where
	 * no design is passed, and all end in the six-argument open.
	 */
	public static void open(Player p, @Nullable Arena2 arena, ShopOpenType type){
		open(p, arena, null, type);
	}

	public static void open(Player p, ShopOpenType type){
		open(p, null, null, type);
	}

	public static void open(Player p, @Nullable Arena2 arena, @Nullable ShopPage2 page, ShopOpenType type){
		open(p, arena, page, ShopConfig.design, type);
	}

	public static void open(Player p, @Nullable ShopPage2 page, ShopOpenType type){
		open(p, null, page, ShopConfig.design, type);
	}

	public static void open(Player p, ShopDesignData data, ShopOpenType type){
		open(p, null, null, data, type);
	}

	public static void open(Player p, @Nullable Arena2 arena, @Nullable ShopPage2 pageToOpen, ShopDesignData data, ShopOpenType type){
		open(p, arena, pageToOpen, data, type, null);
	}

	public static void open(Player p, @Nullable Arena2 arena, @Nullable ShopPage2 pageToOpen, ShopDesignData designData, ShopOpenType type, @Nullable Object data){
		// The click listener is assigned to this clone rather than to the design held by
		// designData.
		final ShopDesign design = designData.getDesign().clone();
		// Outside an arena, or without a team, a random team is picked, so team dyeing and the
		// open event still get a team.
		final Team team = arena != null && arena.getPlayerTeam(p) != null
				? arena.getPlayerTeam(p)
				: Team.values()[BedwarsUtil.RAND.nextInt(Team.values().length)];

		// Paired with the stop call tagged OPEN_SHOP at the end of the properties callback.
		BedwarsUtil.bungeeManager.start();

		// Sound
		SoundEffects.VILLAGERSHOP_OPEN.play(p);

		design.listener = new ShopDesign.ClickListener(){

			@Override
			public void onClick(Player p, Object object, boolean rightclick, boolean shift, Object clickData){
				// The player's arena is looked up at click time instead of using the arena
				// captured when the shop opened.
				final Arena2 arena2 = BedwarsUtil.getPlayerArena(p);
				// True when exactly one of data and clickData is null, or both are set and not
				// equal. For example, data null and clickData "x" gives true.
				final boolean isNewClickData = data == null && clickData != null
						|| data != null && clickData == null
						|| data != null && !data.equals(clickData);

				if(object == null){
					// A click on no object reopens the start view, but only if a page was open or
					// the click data changed.
					if(pageToOpen != null || isNewClickData)
						Shop.open(p, arena2, null, designData, type);

					return;
				}

				if(object instanceof ShopPage2){
					final ShopPage2 page2 = (ShopPage2) object;

					// Switches pages only when none was open, when the clicked page has a
					// different name, or when the click data changed. Clicking the page already
					// shown with the same data does nothing.
					if(pageToOpen == null && page2 != null
							|| (pageToOpen != null
								&& (page2 == null
									|| !page2.getName().equals(pageToOpen.getName()))
								|| isNewClickData)
							) {
						Shop.open(p, arena2, page2, designData, type, clickData);
					}
				}else if(object instanceof ShopItem){
					final ShopItem itemToBuy = (ShopItem) object;
					final ItemStack icon = itemToBuy.getIcon();

					// reset the icon's lore and name
					ItemUtil.setLore(icon);
					ItemUtil.withDisplayName(icon,  ChatColor.WHITE +itemToBuy.getName());

					Shop.buy(arena2, p, itemToBuy, shift, type, true);
				}
			}
		};

		final List<ShopPage2> pages = new ArrayList<>(BedwarsUtil.shopPages.size());
		ShopPage2 openedPage = null;

		// Every edit below goes to the page returned by clone(), and only these clones are handed
		// to the design.
		for(ShopPage2 _page:BedwarsUtil.shopPages){
			final ShopPage2 pageTemp = _page.clone();

			// Set name
			ItemStack icon = pageTemp.getIcon();

			if(!pageTemp.getDisplayName().isEmpty())
				icon = ItemUtil.withDisplayName(pageTemp.getIcon(), ChatColor.WHITE + pageTemp.getDisplayName());

			pageTemp.setIcon(Version.getCurrent().removeAttributes(ItemUtil.setLore(icon))); // clear lores from icons

			// opened page
			if(pageToOpen != null && pageTemp.getName().equals(pageToOpen.getName()))
				openedPage = pageTemp;

			// Set items
			pages.add(pageTemp);

			final Iterator<ShopItem> it = pageTemp.getItems().iterator();

			while(it.hasNext()){
				final ShopItem item = it.next();

				// Skip buy group items of level 0
				if(item.getBuyGroup() != null && item.getBuyGroupLevel() == 0){
					it.remove();
					continue;
				}

				// Name and dye icon
				icon = item.getIcon();

				if(!item.getDisplayName().isEmpty())
					icon = ItemUtil.withDisplayName(item.getIcon(), ChatColor.WHITE + item.getDisplayName());

				// Dyeing uses the team chosen above, so outside an arena it uses a random team's
				// colour.
				if(ConfigValue.dye_block)
					icon = ItemUtil.dyeForTeam(icon, team);

				// enchantments
				final ItemMeta meta = icon.getItemMeta();

				for(Map.Entry<Enchantment, Integer> entry:item.getIconEnchantments().entrySet())
					meta.addEnchant(entry.getKey(), entry.getValue(), true);

				icon.setItemMeta(meta);
				item.setIcon(icon);
			}
		}

		// The lambda below needs an effectively final copy, because openedPage is reassigned in
		// the loop.
		final ShopPage2 openedPageFinal = openedPage;

		PlayerProperties.load(p, pp -> {
			final SimpleShopGUIBuilder builder = design.open(new ShopDesign.OpenEvent(design, p, arena, team, pages, openedPageFinal, pp, data){

				@Override
				public void refresh(){
					// Reopens with the original page and design, but through the overload that
					// passes null click data.
					Shop.open(p, arena, pageToOpen, designData, type);
				}
			});

			// If the design asks for a page instead of a finished GUI, the shop is reopened on
			// that page. Otherwise listeners of the build event may replace the GUI, or set it to
			// null so that nothing opens.
			if(builder.getOpenPage() == null){
				final ShopGUIBuildEvent event = new ShopGUIBuildEvent(p, design, builder.export());

				Bukkit.getPluginManager().callEvent(event);

				if(event.getGUI() != null)
					event.getGUI().open(p);
			}else
				open(p, arena, builder.getOpenPage(), designData, type);

			BedwarsUtil.bungeeManager.stop(Profiler.ProfilerSection.OPEN_SHOP);
		});
	}

	/**
	 * The amount is computed before the event, and listeners may change it; the returned event
	 * tells callers whether problems stopped the purchase.
	 */
	public static ShopBuyEvent buy(@Nullable Arena2 arena, Player p, ShopItem item, boolean shift, ShopOpenType type, boolean takePaymentsAndGiveProduct){
		final int amount = item.getAmountPlayerCanBuy(p, shift);
		final Team team = arena != null && arena.getPlayerTeam(p) != null
				? arena.getPlayerTeam(p)
				: Team.values()[BedwarsUtil.RAND.nextInt(Team.values().length)];

		// execute event
		final ShopBuyEvent event = new ShopBuyEvent(arena, p, item, amount, type, shift, getProblems(arena, p, team, item, amount));

		Bukkit.getPluginManager().callEvent(event);

		// notify spawners
		for(ShopPrice price:item.getPrices()){
			final DropType spawner = price.getSpawner();

			if(spawner.getCustomSpawner() != null)
				spawner.getCustomSpawner().onBuyEvent(event);
		}

		// take amount from event
		final int amount2 = event.getAmount();

		// cancelled?
		if(event.getProblems().size() >= 1){
			try{
				event.getProblems().get(0).handleFeedback(event);
			}catch(Error e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}

			return event;
		}

		final BuyGroup buyGroup = item.getOriginal().getBuyGroup();
		final int buyGroupLevel = item.getOriginal().getBuyGroupLevel();

		// success sound
		SoundEffects.VILLAGERSHOP_BUYSUCCESS.play(p);

		// execute one time purchase
		if(arena != null && (item.isOneTimePurchase() || item.isKeepOnDeath())){
			final Set<ShopItem> items = arena.purchasedItems.get(p);

			// Only a first-time add prunes lower levels. For example, buying level 3 of a group
			// removes its level 1 and level 2 items from the set.
			if(items.add(item.getOriginal())){
				// Remove lower levels of the same buyGroup
				if(buyGroup != null){
					for(Map.Entry<Integer, List<ShopItem>> e:buyGroup.getItems().entrySet()){
						if(e.getKey() >= buyGroupLevel)
							continue;

						items.removeAll(e.getValue());
					}
				}
			}
		}

		// remember the bought level of the buyGroup
		if(buyGroup != null && arena != null)
			arena.buyGroupLevels.get(p).put(buyGroup, buyGroupLevel);

		// With false, the purchase is still recorded in the arena above, but no items change
		// hands.
		if(takePaymentsAndGiveProduct){
			// Take the payments
			if(event.isTakingPayments()){
				for(ShopPrice price:item.getPrices())
					EntityUtil.removeItems(p, price.getSpawner().getActualItemstack().getType(), amount2 * price.getPrice(p));
			}

			// Give the item
			if(event.isGivingProducts()){
				for(ShopProduct product:item.getProducts())
					product.give(amount2, p, team, arena);
			}
		}

		return event;
	}

	/**
	 * Collects every problem in a fixed order: permission, one-time purchase, buy group, then
	 * funds.
	 */
	private static List<ShopBuyProblem> getProblems(@Nullable Arena2 arena, Player p, Team team, ShopItem item, int maxAmount){

		final List<ShopBuyProblem> problems = new ArrayList<>();

		// permission
		if(!item.hasPermission(p))
			problems.add(ShopBuyProblem.DEFAULT_INSUFFICIENT_PERMISSIONS);

		// one time purchase
		if(item.isOneTimePurchase() && arena != null && arena.purchasedItems.get(p).contains(item.getOriginal()))
			problems.add(ShopBuyProblem.DEFAULT_ONETIMEPURCHASE);

		// buy group
		if(item.getBuyGroup() != null && arena != null){
			// With no recorded level, the default is one below the group's lowest level, so the
			// lowest level passes. For example, with levels 1–3 and nothing bought, the default is
			// 0 and level 1 is allowed; after buying level 2, levels 1 and 2 are blocked and 3 is
			// allowed.
			final int lowestLevel = arena.buyGroupLevels.get(p).getOrDefault(item.getOriginal().getBuyGroup(), item.getBuyGroup().getLowestLevel() - 1);

			if(item.getBuyGroupLevel() <= lowestLevel)
				problems.add(ShopBuyProblem.DEFAULT_BUYGROUP);
		}

		// not enough items
		if(maxAmount == 0)
			problems.add(ShopBuyProblem.DEFAULT_NOT_ENOUGH_ITEMS);

		return problems;
	}
}
