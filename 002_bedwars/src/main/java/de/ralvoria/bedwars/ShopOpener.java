/*
 * Opens shops and processes purchases. Every openShop overload resolves a layout and arena and
 * ends in openShopWithEvents. That method fires the open event, waits until the player's
 * properties are loaded, builds the GUI on the background executor through ShopGuiBuilder, then
 * fires the post-process event. It either merges the result into an open chest GUI or opens it.
 * buyItem checks problems, fires the buy event, updates one-time purchases and buy-group levels,
 * takes payment, gives products, and reopens the shop with cause REFRESH.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerBuyInShopEvent;
import de.ralvoria.bedwars.api.event.player.PlayerBuyInShopEvent.DefaultProblem;
import de.ralvoria.bedwars.api.event.player.PlayerBuyInShopEvent.Problem;
import de.ralvoria.bedwars.api.event.player.PlayerOpenShopEvent;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public class ShopOpener {

	public static void openShop(Player player, @Nullable Arena2 arena, ShopOpenCause cause){
		openShop(player, arena, null, cause);
	}
	
	public static void openShop(Player player, ShopOpenCause cause){
		openShop(player, BedwarsGlobals.getArenaOfPlayer(player), null, cause);
	}
	
	public static void openShop(Player player, @Nullable Arena2 arena, @Nullable ShopPage2 lastPage, ShopOpenCause cause){
		final ShopLayout layout = ShopConfig.getLayout(player);
		
		// A null layout means the configured layout name did not resolve; the player is told and
		// nothing opens.
		if(layout == null){
			player.sendMessage(ChatColor.DARK_RED + "Please report this to an admin: " + ChatColor.RED + "\"" + ShopConfig.layoutName + "\" is not a valid shop layout. Rename it in shop.yml");
			return;
		}
		
		openShop(player, arena, lastPage, layout, cause);
	}
	
	public static void openShop(Player player, ShopLayout layout, @Nullable ShopPage2 lastPage, ShopOpenCause cause){
		if(layout == null){
			player.sendMessage(ChatColor.DARK_RED + "Please report this to an admin: " + ChatColor.RED + "\"" + ShopConfig.layoutName + "\" is not a valid shop layout. Rename it in shop.yml");
			return;
		}
			
		openShop(player, BedwarsGlobals.getArenaOfPlayer(player), lastPage, layout, cause);
	}
	
	public static void openShop(Player player, @Nullable ShopPage2 lastPage, ShopOpenCause cause){
		final ShopLayout layout = ShopConfig.getLayout(player);
		
		if(layout == null){
			player.sendMessage(ChatColor.DARK_RED + "Please report this to an admin: " + ChatColor.RED + "\"" + ShopConfig.layoutName + "\" is not a valid shop layout. Rename it in shop.yml");
			return;
		}
		
		openShop(player, BedwarsGlobals.getArenaOfPlayer(player), lastPage, layout, cause);
	}
	
	public static void openShop(Player player, ShopLayout layout, ShopOpenCause cause){
		openShop(player, BedwarsGlobals.getArenaOfPlayer(player), null, layout, cause);
	}
	
	public static void openShop(Player player, @Nullable Arena2 arena, @Nullable ShopPage2 lastPage, ShopLayout layout, ShopOpenCause cause){
		openShopWithEvents(player, arena, lastPage, layout, cause, null, null);
	}

	/**
	 * Listeners may cancel the open or replace the layout and its data. The later steps run
	 * asynchronously, so the player may have left the arena by the time the GUI is ready.
	 */
	public static void openShopWithEvents(Player player, @Nullable Arena2 arena, @Nullable ShopPage2 lastPage, ShopLayout layout, ShopOpenCause cause, @Nullable Object data, @Nullable ShopGuiBase shopInventoryHandler){
		// fire open event
		final ShopPage2 lastPageCopy = lastPage != null ? (ShopPage2) lastPage.clone() : null;
		final PlayerOpenShopEvent openEvent = new PlayerOpenShopEvent(player, arena != null ? arena.getApiArena() : null, layout, cause, lastPageCopy, data);
		
		Bukkit.getPluginManager().callEvent(openEvent);
		
		if(openEvent.isCancelled()){
			return;
		}
		
		layout = openEvent.getLayout();
		data = openEvent.getLayoutData();
		
		// These copies exist because layout and data are reassigned above, and the lambdas below
		// can capture only effectively final variables.
		final ShopLayout supportedLayout = layout;
		final Object supportedData = data;
		final Team team = arena != null ? arena.getPlayerTeam(player) : null;
		
		PlayerProperties.whenLoadedAsync(player, props -> BedwarsGlobals.backgroundExecutor.computeThen(() -> {
			// collect all shop pages (bw items)
			final Pair<List<ShopPage>, ShopPage> _pages = ShopGuiBuilder.collectPages(player, team, lastPageCopy);
			final ShopPage current = _pages.getValue();
			final List<ShopPage> pages = _pages.getKey();
			
			// build layout
			return ShopGuiBuilder.buildShopGui(supportedLayout, current, supportedData, player, arena, props, pages, cause);
		}, event -> {
			// check arena and player
			if(event == null || (arena != null && !arena.getPlayers().contains(player)))
				return;
			
			// call ShopGUIPostProcessEvent
			Bukkit.getPluginManager().callEvent(event);
			
			// check for cancellation
			if(event.getGUI() == null)
				return;
			
			// merge the guis together if the original was a chest-gui
			if(shopInventoryHandler != null && event.getGUI() instanceof ChestGUI){
				final Optional<?> maybeOldGui = Hooks.openGuis.getOpenGui(player);
				
				if(maybeOldGui.isPresent() && maybeOldGui.get() instanceof ChestGUI){
					final ChestGUI oldGui = (ChestGUI) maybeOldGui.get();
					final ChestGUI newGui = (ChestGUI) event.getGUI();
					// Merging needs an equal title and size; otherwise the new GUI is opened in
					// place of the old one.
					final boolean sameTitleAndSize = oldGui.getTitle().equals(newGui.getTitle()) && oldGui.getSize() == newGui.getSize();
					
					if(sameTitleAndSize){
						// reuse the already open GUI instead of reopening it
						BedwarsGlobals.backgroundExecutor.runTask(() -> oldGui.mergeFrom(newGui, true));
						return;
					}
				}
			}
			
			// apply new GUI
			event.getGUI().open(player);
		}));
	}

	/**
	 * Returns the fired buy event. When problems remain, only the first one is notified and no
	 * state changes.
	 */
	public static PlayerBuyInShopEvent buyItem(@Nullable Arena2 arena, Player player, ShopItem2 item, boolean shiftClick, ShopOpenCause cause, boolean callEvent, @Nullable ItemStack[] givenPrices, @Nullable ShopPage openPage, @Nullable ShopLayout openLayout, @Nullable Object openLayoutData, @Nullable ShopGuiBase shopInventoryHandler){
		// Precondition: item must be the original instance, not a clone.
		Validate.isTrue(item == item.getOriginal(), "ShopItem not original item");
		
		// fire bukkit event
		final int availablePurchases = Math.min(item.calcPurchasableQuantity(player, givenPrices), shiftClick ? item.getCapsMultiply() : 1);
		final PlayerBuyInShopEvent buyEvent = new PlayerBuyInShopEvent(player, arena != null ? arena.getApiArena() : null, item, cause, shiftClick, availablePurchases, checkProblems(arena, player, item, availablePurchases), true, true);
		
		Bukkit.getPluginManager().callEvent(buyEvent);
		
		// Listeners may change the multiplier, so it can differ from availablePurchases.
		final int multiply = buyEvent.getMultiplier();
		
		if(buyEvent.getProblems().isEmpty()){
			final BuyGroupImpl bg = item.getBuyGroupImpl();
			final int bgLevel = item.getBuyGroupLevel();
			
			SoundEffects.VILLAGERSHOP_BUYSUCCESS.play(player);
			
			// process one-time purchase and buy-group
			if(arena != null){
				if(item.isOneTimePurchase() || item.isKeptOnDeath()){
					final Set<ShopItem2> items = arena.persistentPurchases.get(player);
					
					// Only a newly added item removes the lower-level items of its buy group. For
					// example, buying level 3 drops levels 1 and 2 from the persistent purchases.
					if(items.add(item) && bg != null){
						for(Map.Entry<Integer, List<ShopItem2>> e:bg.levelItems.entrySet()){
							if(e.getKey() < bgLevel)
								e.getValue().forEach(items::remove);
						}
					}
				}
					
				
				if(bg != null)
					arena.getBuyGroupLevels(player).put(bg, bgLevel);
			}
			
			// Payment and products are skipped when callEvent is false or the multiplier is below
			// 1, while the state updates above still apply.
			if(callEvent && multiply >= 1){
				// take payments
				if(buyEvent.isTakingPayments()){
					int totalResources = 0;
					
					for(ShopPriceBase price:item.prices){
						price.take(player, multiply, givenPrices);
						// For example, a price amount of 4 with multiply 3 adds 12 to the total.
						totalResources += price.getAmount(player) * multiply;
					}
					
					// collect resources for achievement
					if(arena != null){
						// Spent resources add up per player UUID for the arena. Once the total
						// reaches 200, every later paid purchase asks for the achievement again.
						AtomicInteger resources = arena.spentResources.get(player.getUniqueId());
						
						if(resources == null)
							arena.spentResources.put(player.getUniqueId(), resources = new AtomicInteger(totalResources));
						else
							resources.addAndGet(totalResources);
						
						// check for achievement
						if(resources.get() >= 200)
							PlayerAchievements.withAchievementsAsync(player, achievements -> achievements.earn(DefaultPlayerAchievement.SPEND_200_RESOURCES));
					}
				}

				// give products
				if(buyEvent.isGivingProducts()){
					final Team team = arena != null ? arena.getPlayerTeam(player) : null;
					
					for(AbstractShopProduct p:item.products)
						p.give(player, team, arena != null ? arena.getApiArena() : null, multiply);
				}
			}
			
			// achievements
			if(arena != null && (SpecialItems.opBowItem != null && SpecialItems.opBowItem == item))
				PlayerAchievements.withAchievements(player, achievements -> achievements.earn(DefaultPlayerAchievement.OP_BOW));
		}else{
			try{
				buyEvent.getProblems().get(0).handleNotification(buyEvent);
			}catch(Throwable e){
				e.printStackTrace();
			}
			
			return buyEvent;
		}
		
		// refresh gui
		if(openLayout != null && player.getOpenInventory().getType() != InventoryType.MERCHANT){
			openShopWithEvents(player, arena, (ShopPage2) openPage, openLayout, ShopOpenCause.REFRESH, openLayoutData, shopInventoryHandler);
		}
		
		return buyEvent;
	}
	
	/**
	 * Collects every applicable problem instead of stopping at the first, so listeners see the
	 * full list.
	 */
	private static List<Problem> checkProblems(@Nullable Arena2 arena, Player player, ShopItem2 item, int availablePurchases){
		final List<Problem> problems = new ArrayList<>();
		
		// permission check
		if(!item.hasBuyPermission(player))
			problems.add(DefaultProblem.INSUFFICIENT_PERMISSIONS.get());
		
		// one-time purchase check
		if(item.isOneTimePurchase() && arena != null){
			for(ShopItem2 i:arena.persistentPurchases.get(player)){
				// Matches by original instance, so clones of an already bought item count as
				// bought.
				if(i.getOriginal() == item.getOriginal()){
					problems.add(DefaultProblem.ONETIMEPURCHASE.get());
					break;
				}
			}
		}
		
		// buy-group check
		if(item.getBuyGroupImpl() != null && arena != null){
			// With no recorded level the default is one below the lowest level, so any level of
			// the group is allowed. For example, with lowest 1 the default is 0. After level 2 is
			// owned, buying level 1 or 2 is flagged.
			final int level = arena.getBuyGroupLevels(player).getOrDefault(item.getBuyGroupImpl(), item.getBuyGroupImpl().getLowestLevel() - 1);
			
			if(item.getBuyGroupLevel() <= level)
				problems.add(DefaultProblem.BUYGROUP.get());
		}
		
		// are any purchases available?
		if(availablePurchases == 0)
			problems.add(DefaultProblem.NOT_ENOUGH_ITEMS.get());
		
		return problems;
	}
}
