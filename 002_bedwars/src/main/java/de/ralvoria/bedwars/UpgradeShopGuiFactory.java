/*
 * Builds, on the async runner, the GUI for one shop opening and returns it inside a post-process
 * event, or null if the layout handler throws. The arguments are wrapped in an
 * UpgradeShopOpenEvent. Its build methods make clickable level items, and its refresh methods
 * reopen the shop through UpgradeShopGUI.openWithLayoutData. After the handler returns, items
 * whose level has a force slot are taken out of their slots and passed to
 * BedwarsGlobals.setGuiItems. createLevelItem fills each level's name and lore from the config
 * templates.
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
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.gui.ClickableGUI;
import de.ralvoria.bedwars.tools.gui.GUI;
import de.ralvoria.bedwars.tools.gui.GUIItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

class UpgradeShopGuiFactory {
	
	static UpgradeShopGUIPostProcessEvent buildGui(UpgradeShopLayout layout,
											 @Nullable Object data,
											 Player player,
											 @Nullable Team team,
											 @Nullable Arena2 arena,
											 PlayerProperties properties,
											 List<UpgradeLevel> upgradeLevels,
											 UpgradeState state){
		final UpgradeShopOpenEvent openEvent = new UpgradeShopOpenEvent(
				layout,
				player,
				properties,
				upgradeLevels,
				ShopLayoutConfig.upgradeShopTitle.done(player, false),
				data
		){
			// Both refresh methods go through MainThread.runSync so the reopen, which calls Bukkit
			// events, runs on the main thread whichever thread calls them. refresh() keeps the
			// current data and refresh(data) replaces it.
			@Override
			public void refresh(){
				MainThread.runSync(() -> {
					UpgradeShopGUI.openWithLayoutData(
							player,
							arena,
							team,
							layout,
							UpgradeShopOpenCause.REFRESH,
							data
					);
				});
			}
			
			@Override
			public void refresh(Object data){
				MainThread.runSync(() -> {
					UpgradeShopGUI.openWithLayoutData(
							player,
							arena,
							team,
							layout,
							UpgradeShopOpenCause.REFRESH,
							data
					);
				});
			}
			
			@Override
			public de.ralvoria.bedwars.api.arena.Arena getArena(){
				return arena != null ? arena.getApi() : null;
			}

			@Override
			public Team getTeam(){
				return team;
			}

			@Override
			public UpgradeState getUpgradeState(){
				return state;
			}

			@Override
			public Upgrade.State getUpgradeState(Upgrade upgrade){
				return ((BedwarsUpgrade) upgrade)
						.getStateFor(player, state);
			}
			
			@Override
			public GUIItem build(UpgradeLevel level){
				return build(level, null);
			}
			
			@Override
			public GUIItem build(UpgradeLevel level, Object clickData){
				// The state is taken when the item is built and is reused by its click, so a click
				// is judged on what the item shows.
				final Upgrade.State upgradeState = ((BedwarsUpgrade) level.getUpgrade()).getStateFor(player, state);
				final ItemStack stack = UpgradeShopGuiFactory.createLevelItem(level, player, upgradeState);
				
				return new GUIItem(
						stack,
						(clicker, slot, clickType) -> {
							// After a purchase the shop reopens with clickData, if given, as new
							// layout data. The chest layout builds trap items with false, so
							// buying a trap returns to the main view.
							if(!UpgradeShopGUI.tryBuyUpgrade(level, clicker, team, arena, upgradeState))
								return;
							
							if(clickData != null)
								refresh(clickData);
							else
								refresh();
						},
						level
				);
			}
		};
		
		// create it
		GUI gui;
		
		// Any exception from the handler is printed and gives null, which makes the caller skip
		// opening.
		try{
			gui = layout.getHandler().build(openEvent);
		}catch(Throwable e){
			e.printStackTrace();
			return null;
		}
		
		// set special force slots
		if(gui instanceof ClickableGUI){
			final ClickableGUI clickGUI = (ClickableGUI) gui;
			final List<Pair<GUIItem, Integer>> forcedSlots = new ArrayList<>(0);
			
			// Every slot is scanned. An item is moved out only when its attachment is non-null and
			// the level's force slot is set, and that attachment is cast to UpgradeLevel.
			for(int slot = 0; slot < clickGUI.getSize(); slot++){
				final GUIItem item = clickGUI.getItem(slot);
				
				if(item == null || item.getAttachement() == null)
					continue;
				
				final Integer forceSlot = ((UpgradeLevel) item.getAttachement()).getForceSlot();
				
				if(forceSlot == null)
					continue;
				
				clickGUI.setItem((GUIItem) null, slot);
				forcedSlots.add(new Pair<>(item, forceSlot));
			}
			
			BedwarsGlobals.setGuiItems(clickGUI, forcedSlots);
		}
		
		return new UpgradeShopGUIPostProcessEvent(player, layout, gui);
	}
	
	private static ItemStack createLevelItem(UpgradeLevel level, Player player, Upgrade.State upgradeState){
		final UpgradeTriggerHandler triggerHandler = level.getTriggerHandler();
		// The icon is cloned so that naming it does not alter the level's own icon.
		final ItemStack stack = ItemUtils.hideAttributes(level.getIcon().clone());
		// MAXIMUM uses the purchased color, NOT_UPGRADEABLE the cannot-purchase color, and
		// UPGRADEABLE the purchasable color.
		final ChatColor purchaseColor = upgradeState == Upgrade.State.MAXIMUM
				? UpgradeConfig.upgradeNamePurchasedColor
				: upgradeState == Upgrade.State.NOT_UPGRADEABLE
				? UpgradeConfig.upgradeNameCannotPurchaseColor
				: UpgradeConfig.upgradeNamePurchasableColor;
		
		MessageBuilder t = MessageBuilder.ofString(purchaseColor + (triggerHandler != null ? triggerHandler.getName() : ""));
		
		applyLevelPlaceholders(t, player, level, purchaseColor);
		ItemUtils.setDisplayName(stack, t.done(player));
		
		// generate lore
		final ChatColor levelPurchaseColor = upgradeState == Upgrade.State.MAXIMUM
				? UpgradeConfig.upgradeLevelsPurchasedColor
				: UpgradeConfig.upgradeLevelsUnpurchasedColor;
		
		// An upgrade with more than one level uses the multi-level templates.
		final List<String> templates = level.getUpgrade().getLevels().size() > 1
				? UpgradeConfig.multiLevelLore
				: UpgradeConfig.singleLevelLore;
		
		final List<String> loreText = new ArrayList<>();
		
		for(String text:templates){
			t = MessageBuilder.ofString(text);
			
			try{
				applyLevelPlaceholders(t, player, level, levelPurchaseColor);
				
				// A description template yields one lore line for each wrapped description line.
				// Without a trigger handler, the line falls through to the checks below.
				if(triggerHandler != null && text.contains("{description}")){
					for(String description:triggerHandler.getDescriptionLines()){
						MessageBuilder d = MessageBuilder.ofString(description);
						applyLevelPlaceholders(d, player, level, levelPurchaseColor);
						
						for(String line:NumberUtil.wrapLines(new String[] { d.done(player) }, ChatColor.GRAY))
							loreText.add(
									t.setPlaceholder("description", line)
											.done(player, false)
							);
					}
				}else if(text.contains("{levels}")){
					// A levels template repeats once per level in ascending order. Below MAXIMUM,
					// lower levels use the purchased color and the offered level and above the
					// unpurchased one. For example, when level 2 of 3 is offered, level 1 is
					// purchased and levels 2 and 3 are not.
					for(UpgradeLevel fetchedLevel:level.getUpgrade().getLevels()
													.stream()
													.sorted(Comparator.comparing(UpgradeLevel::getLevel))
													.collect(Collectors.toList())){
						
						final ChatColor subLevelPurchaseColor = upgradeState == Upgrade.State.MAXIMUM
								? UpgradeConfig.upgradeLevelsPurchasedColor
								: fetchedLevel.getLevel() >= level.getLevel()
										? UpgradeConfig.upgradeLevelsUnpurchasedColor
										: UpgradeConfig.upgradeLevelsPurchasedColor;
						
						final MessageBuilder formatt = MessageBuilder.ofString(UpgradeConfig.levelsPlaceholderFormat);
						applyLevelPlaceholders(formatt, player, fetchedLevel, subLevelPurchaseColor);
						
						t.setPlaceholder("levels", formatt.done(player));
						
						loreText.add(
								t.done(player, false)
						);
					}
				}else{
					if(text.contains("{buy-state}")){
						switch(upgradeState){
							case MAXIMUM:
								t.setPlaceholder("buy-state", MessageBuilder.ofConfig(Message.UpgradeShop_BuyState_Maximum).done(player));
								break;
							
							case NOT_UPGRADEABLE:
								t.setPlaceholder("buy-state", MessageBuilder.ofConfig(Message.UpgradeShop_BuyState_Not_Purchasable)
										.setPlaceholder("price-type", level.getPriceDropType().getName(player, level.getPriceAmount(player)))
										.setPlaceholder("price-amount", level.getPriceAmount(player))
										.done(player));
								break;
							
							case UPGRADEABLE:
								t.setPlaceholder("buy-state", MessageBuilder.ofConfig(Message.UpgradeShop_BuyState_Purchasable).done(player));
								break;
						}
					}
					
					loreText.add(t.done(player, false));
				}
			}finally{
				t.free();
				t = null;
			}
		}
		
		ItemUtils.setLore(stack, loreText);
		
		return stack;
	}
	
	/**
	 * Fills the placeholders shared by the name, lore lines, descriptions and level entries. The
	 * amplifier is cast to int before its roman form is made.
	 */
	private static void applyLevelPlaceholders(MessageBuilder t, Player player, UpgradeLevel level, ChatColor purchaseColor){
		final UpgradeTriggerHandler triggerHandler = level.getTriggerHandler();
		
		t.setPlaceholder("purchase-color", purchaseColor)
				.setPlaceholder("level", level.getLevel())
				.setPlaceholder("level-roman", BedwarsGlobals.toRoman(level.getLevel()))
				.setPlaceholder("level-name", triggerHandler != null ? triggerHandler.getName(player) : "")
				.setPlaceholder("amplifier", level.getAmplifier())
				.setPlaceholder("amplifier-roman", BedwarsGlobals.toRoman((int) level.getAmplifier()))
				.setPlaceholder("price-amount", level.getPriceAmount(player))
				.setPlaceholder("price-type", level.getPriceDropType().getName(player, level.getPriceAmount(player)));
	}
}
