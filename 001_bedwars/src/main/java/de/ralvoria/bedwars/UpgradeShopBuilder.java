/*
 * Turns an upgrade shop layout into a GUI for one player. The player, team, arena, levels and
 * state are wrapped in a view that the layout calls to build icons, look up upgrade states and
 * reopen the shop. Each built item carries its UpgradeLevel as attachment and buys that level on
 * click, refreshing only on success. Afterwards, items with a forced slot are moved there and the
 * GUI is wrapped in a post-process event.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.UpgradeShopGUIPostProcessEvent;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeShopOpenCause;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandler;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.gui.ClickableGUI;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

class UpgradeShopBuilder {
	
	/**
	 * Callers get null rather than a partial GUI when the layout's handler throws.
	 */
	static UpgradeShopGUIPostProcessEvent createUpgradeShop(UpgradeShopLayout layout, @Nullable Object data, Player p,
	                                                        @Nullable Team team, @Nullable Arena2 arena, LeaderboardEntry leaderboard,
	                                                        List<UpgradeLevel> levels, UpgradeState upgradeState) {
		final UpgradeShopView view = new UpgradeShopView(layout, p, arena != null ? arena.getArena() : null, team, leaderboard, levels, upgradeState, ShopLayoutConfig.upgradeShopTitle.done(p, false), data) {
			
			@Override
			public void refresh() {
				// Reopening is scheduled on the main thread with the same layout and the data
				// captured at creation; refresh(Object) differs only in passing the new data.
				Scheduler.runOnMainThread(() -> UpgradeShopOpener.openUpgradeShopLayout(p, arena, team, layout, UpgradeShopOpenCause.REFRESH, data));
			}
			
			@Override
			public void refresh(Object data) {
				Scheduler.runOnMainThread(() -> UpgradeShopOpener.openUpgradeShopLayout(p, arena, team, layout, UpgradeShopOpenCause.REFRESH, data));
			}
			
			@Override
			public Upgrade.State getUpgradeState(Upgrade upgrade) {
				return ((UpgradeImpl) upgrade).getStateFor(p, upgradeState);
			}
			
			@Override
			public GUIItem build(UpgradeLevel level) {
				return build(level, null);
			}
			
			@Override
			public GUIItem build(UpgradeLevel level, Object data) {
				// The icon uses the opening player's state, but the click reads the state again
				// for the clicker, so a purchase is checked against the state at click time.
				final Upgrade.State state = ((UpgradeImpl) level.getUpgrade()).getStateFor(p, upgradeState);
				final ItemStack item = buildUpgradeItem(level, p, state);
				
				return new GUIItem(item, (clicker, clickType, event) -> {
					if (!UpgradeShopOpener.tryBuyUpgrade(level, clicker, team, arena, ((UpgradeImpl) level.getUpgrade()).getStateFor(clicker, upgradeState)))
						return;
					
					// A non-null data value is forwarded so the layout reopens on the same page;
					// TrapMenuLayout relies on this for its boolean page flag.
					if (data != null)
						refresh(data);
					else
						refresh();
				}, level);
			}
		};
		
		final GUI gui;
		try {
			// Any Throwable from the layout, errors included, is printed and turned into a null
			// result.
			gui = layout.getHandler().build(view);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
		
		if (gui instanceof ClickableGUI) {
			final ClickableGUI clickableGUI = (ClickableGUI) gui;
			final List<Pair<GUIItem, Integer>> forcedSlots = new ArrayList<>(0);
			
			for (int i = 0; i < clickableGUI.getSize(); i++) {
				final GUIItem gi = clickableGUI.getItem(i);
				if (gi == null || gi.getAttachement() == null)
					continue;
				
				// Any item with a non-null attachment must carry an UpgradeLevel, since the
				// attachment is cast without a check.
				final UpgradeLevel level = (UpgradeLevel) gi.getAttachement();
				final Integer forcedSlot = level.getForceSlot();
				if (forcedSlot == null)
					continue;
				
				// Forced items are first cleared from the slot the layout gave them and only
				// placed after the scan ends, so an item moved to a later slot is not met again by
				// the loop.
				clickableGUI.setItem((GUIItem) null, i);
				forcedSlots.add(new Pair<>(gi, forcedSlot));
			}
			
			// re-add forced slot items
			ConfigUtil.setGuiItems(clickableGUI, forcedSlots);
		}
		
		return new UpgradeShopGUIPostProcessEvent(p, layout, gui);
	}
	
	private static ItemStack buildUpgradeItem(UpgradeLevel level, Player p, Upgrade.State state) {
		final UpgradeTriggerHandler behavior = level.getTriggerHandler();
		ItemStack item = ItemUtils.hideAttributes(level.getIcon().clone());
		
		{ /* apply name */
			// Maxed upgrades use the purchased color, not-upgradeable ones the cannot-purchase
			// color, and any other state the purchasable color; with no trigger handler the name
			// is only the color.
			final ChatColor color = state == Upgrade.State.MAXIMUM ? ChatColors.upgradeNamePurchasedColor : (state == Upgrade.State.NOT_UPGRADEABLE ? ChatColors.upgradeNameCannotPurchaseColor : ChatColors.upgradeNamePurchasableColor);
			final MessageBuilder builder = MessageBuilder.ofString(color + (behavior != null ? behavior.getName() : ""));
			applyLevelPlaceholders(builder, p, level, color);
			
			ItemUtils.setDisplayName(item, builder.done(p));
		}
		
		// Lore
		{
			final ChatColor levelColor = state == Upgrade.State.MAXIMUM ? ChatColors.upgradeLevelsPurchasedColor : ChatColors.upgradeLevelsUnpurchasedColor;
			
			final List<String> loreFormat = level.getUpgrade().getLevels().size() > 1 ? ChatColors.upgradeMultiLevelLore : ChatColors.upgradeSingleLevelLore;
			final List<String> lore = new ArrayList<>();
			
			for (String line : loreFormat) {
				final MessageBuilder builder = MessageBuilder.ofString(line);
				
				// The finally block frees the line builder on every path, including the continue
				// branches for description and levels.
				try {
					// apply level placeholders
					applyLevelPlaceholders(builder, p, level, levelColor);
					
					// handle description
					if (behavior != null && line.contains("{description}")) {
						// Each description line gets the level placeholders and is wrapped in
						// gray, and every wrapped piece becomes its own lore line from the same
						// template line.
						for (String content : behavior.getDescriptionLines()) {
							final MessageBuilder b = MessageBuilder.ofString(content);
							applyLevelPlaceholders(b, p, level, levelColor);
							
							for (String wrappedLore : NumberUtil.wrapLines(new String[]{b.done(p)}, org.bukkit.ChatColor.GRAY))
								lore.add(builder.setPlaceholder("description", wrappedLore).done(p, false));
						}
						
						continue;
					}
					
					// handle levels
					else if (line.contains("{levels}")) {
						final List<UpgradeLevel> levels = level.getUpgrade().getLevels().stream().sorted(Comparator.comparing(UpgradeLevel::getLevel)).collect(Collectors.toList());
						
						for (UpgradeLevel theLevel : levels) {
							// When maxed, every level shows as purchased. Otherwise levels below
							// the shown one count as purchased and the rest as unpurchased;
							// showing level 2 of levels 1 to 3 colors level 1 purchased and levels
							// 2 and 3 unpurchased.
							final ChatColor theLevelColor = state == Upgrade.State.MAXIMUM ? ChatColors.upgradeLevelsPurchasedColor : (theLevel.getLevel() >= level.getLevel() ? ChatColors.upgradeLevelsUnpurchasedColor : ChatColors.upgradeLevelsPurchasedColor);
							final MessageBuilder b = MessageBuilder.ofString(ChatColors.upgradeLevelsPlaceholderFormat);
							
							applyLevelPlaceholders(b, p, theLevel, theLevelColor);
							builder.setPlaceholder("levels", b.done(p));
							
							lore.add(builder.done(p, false));
						}
						
						continue;
					}
					
					// buy state
					else if (line.contains("{buy-state}")) {
						switch (state) {
						case MAXIMUM:
							builder.setPlaceholder("buy-state", MessageBuilder.ofConfig(Message.UpgradeShop_BuyState_Maximum).done(p));
							break;
							
						case NOT_UPGRADEABLE:
							builder.setPlaceholder("buy-state", MessageBuilder.ofConfig(Message.UpgradeShop_BuyState_Not_Purchasable)
									.setPlaceholder("price-type", ChatColor.stripColor(level.getPriceDropType().getPluralName(p)))
									.setPlaceholder("price-amount", level.getPriceAmount(p))
									.done(p));
							break;
							
						case UPGRADEABLE:
							builder.setPlaceholder("buy-state", MessageBuilder.ofConfig(Message.UpgradeShop_BuyState_Purchasable).done(p));
							break;
						}
					}
					
					// Every line not handled by the description or levels branch adds exactly one
					// lore line.
					lore.add(builder.done(p, false));
				} finally {
					builder.free();
				}
			}
			
			ItemUtils.setLore(item, lore);
		}
		
		return item;
	}
	
	/**
	 * Sets the placeholders shared by names and lore for one level. amplifier-roman truncates the
	 * amplifier to an int, so 2.7 gives II, level-name is empty when the level has no trigger
	 * handler, and price-type passes the price amount to the drop type's name.
	 */
	private static void applyLevelPlaceholders(MessageBuilder builder, Player p, UpgradeLevel level, ChatColor color) {
		final UpgradeTriggerHandler behavior = level.getTriggerHandler();
		
		builder.setPlaceholder("purchase-color", color)
				.setPlaceholder("level", level.getLevel())
				.setPlaceholder("level-roman", ConfigUtil.toRoman(level.getLevel()))
				.setPlaceholder("level-name", behavior != null ? behavior.getName(p) : "")
				.setPlaceholder("amplifier", level.getAmplifier())
				.setPlaceholder("amplifier-roman", ConfigUtil.toRoman((int) level.getAmplifier()))
				.setPlaceholder("price-amount", level.getPriceAmount(p))
				.setPlaceholder("price-type", level.getPriceDropType().getName(p, level.getPriceAmount(p)));
	}
}
