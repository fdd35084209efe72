/*
 * Opens the upgrade shop for a player. open, openWithLayout and openForTeam resolve the arena,
 * team and layout, and each ends in openWithLayoutData. That method fires
 * PlayerOpenUpgradeShopEvent, whose listeners may cancel it or swap the layout and data. It then
 * collects the next level of each upgrade, waits for the player's properties, builds the GUI on
 * the async runner and opens it in the callback. tryBuyUpgrade runs a purchase for item clicks,
 * and addQueuedTrapItems draws the trap queue row used by the chest layout.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerBuyUpgradeEvent;
import de.ralvoria.bedwars.api.event.player.PlayerOpenUpgradeShopEvent;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.game.upgrade.QueuedTrap;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeShopOpenCause;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandler;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class UpgradeShopGUI {
	
	public static void open(Player player, UpgradeShopOpenCause cause){
		// A player outside any arena gets a null arena and so a null team.
		final Arena2 arena = BedwarsGlobals.getArenaOfPlayer(player);
		
		openForTeam(
				player,
				arena,
				arena != null ? arena.getPlayerTeam(player) : null,
				cause
		);
	}
	
	public static void openWithLayout(Player player, UpgradeShopLayout layout, UpgradeShopOpenCause cause){
		final Arena2 arena = BedwarsGlobals.getArenaOfPlayer(player);
		
		openWithLayoutData(
				player,
				arena,
				arena != null ? arena.getPlayerTeam(player) : null,
				layout,
				cause,
				null
		);
	}
	
	public static void openForTeam(Player player, @Nullable Arena2 arena, @Nullable Team team, UpgradeShopOpenCause cause){
		Validate.notNull(player, "player");
		Validate.notNull(cause, "cause");
		
		// A null layout means the configured layout name did not resolve. The player gets a
		// message and no shop opens.
		if(UpgradeConfig.getLayout(player) == null){
			player.sendMessage(ChatColor.DARK_RED + "Please report this to an admin: " + ChatColor.RED + "\"" + UpgradeConfig.layoutName + "\" is not a valid upgrade shop layout. Rename it in upgrade-shop.yml");
			return;
		}
		
		openWithLayoutData(
				player,
				arena,
				team,
				UpgradeConfig.getLayout(player),
				cause,
				null
		);
	}
	
	@SuppressWarnings("deprecation")
	public static void openWithLayoutData(Player player,
									 @Nullable Arena2 arena,
									 @Nullable Team team,
									 UpgradeShopLayout layout,
									 UpgradeShopOpenCause cause,
									 @Nullable Object data){
		Validate.notNull(player, "player");
		Validate.notNull(layout, "layout");
		Validate.notNull(cause, "cause");
		
		// make upgrade state
		final UpgradeState state = (arena != null && team != null)
				? arena.getUpgradeStates().getTeamSettings(team)
				: new UpgradeStateImpl(null, team);
		
		// call event
		final PlayerOpenUpgradeShopEvent openEvent = new PlayerOpenUpgradeShopEvent(
				player,
				arena != null ? arena.getApiAdapter() : null,
				team,
				layout,
				cause,
				data
		);
		
		Bukkit.getPluginManager().callEvent(openEvent);
		
		if(openEvent.isCancelled())
			return;
		
		// get event results
		layout = openEvent.getLayout();
		data = openEvent.getLayoutData();
		
		// play sound
		SoundEffects.UPGRADESHOP_OPEN.play(player);
		
		// build upgrade level list
		final UpgradeShopLayout finalLayout = layout;
		// Final copies so the lambdas below can capture them.
		final Arena2 arena_ = arena;
		final de.ralvoria.bedwars.api.arena.Arena r = arena_ != null ? arena_.getApiAdapter() : null;
		final Object finalData = data;
		
		final List<UpgradeLevel> upgradeLevels = new ArrayList<>();
		
		// Restrictions are checked only when an arena is known. Upgrades for which
		// getNextUpgradeLevel returns null are left out of the shop.
		for(Upgrade upgrade:BedwarsGlobals.upgrades){
			// check restriction if available
			if(r != null && upgrade.getRestriction() != null){
				if(!upgrade.getRestriction().check(r))
					continue;
			}
			
			// get next state
			final UpgradeLevel level = state.getNextUpgradeLevel(upgrade);
			
			if(level == null)
				continue;
			
			// add it
			upgradeLevels.add(level);
		}
		
		// load the player's properties
		PlayerProperties.whenLoaded(player, properties -> {
			// build the gui, then handle the result
			ServiceRegistry.asyncTaskRunner.runAsync(() -> {
				return UpgradeShopGuiFactory.buildGui(finalLayout, finalData, player, team, arena_, properties, upgradeLevels, state);
			}, event -> {
				// building failed or player already left the arena
				if(event == null || (arena != null && !arena.getPlayers().contains(player)))
					return;
				
				// call it
				Bukkit.getPluginManager().callEvent(event);
				
				// open it
				if(event.getGUI() != null){
					// The marker is set only inside an arena, and the close listener removes it
					// when the inventory closes.
					if(arena != null){
						// The player is marked as viewing the upgrade shop; the close listener
						// takes the mark off again.
						event.getGUI().addCloseListener(p -> ServiceRegistry.playerMetadata.removeMarker(p, PlayerAction.ViewType.OPEN_UPGRADE_SHOP));
						ServiceRegistry.playerMetadata.addMarker(player, PlayerAction.ViewType.OPEN_UPGRADE_SHOP);
					}
					
					event.getGUI().open(player);
				}
			});
		});
	}
	
	/**
	 * Returns true only when the level was queued or applied. The passed state picks the starting
	 * problems: NOT_UPGRADEABLE adds not-enough-items and MAXIMUM adds max-value. Listeners may
	 * change the problem list and the four flags, which all start as true.
	 */
	static boolean tryBuyUpgrade(UpgradeLevel level, Player player, Team team, Arena2 arena, Upgrade.State state){
		if(arena == null || arena.getStatus() != ArenaStatus.RUNNING)
			return false;
		
		final UpgradeStateImpl upgradeState = arena.getUpgradeStates().getTeamSettings(team);
		
		if(upgradeState == null)
			return false;
		
		// create the problem list for the event
		final List<PlayerBuyUpgradeEvent.Problem> problems = new ArrayList<>();
		
		if(state == Upgrade.State.NOT_UPGRADEABLE)
			problems.add(PlayerBuyUpgradeEvent.DefaultProblem.NOT_ENOUGH_ITEMS.get());
		
		if(state == Upgrade.State.MAXIMUM)
			problems.add(PlayerBuyUpgradeEvent.DefaultProblem.MAX_UPGRADE_VALUE.get());
			
		// call event
		final PlayerBuyUpgradeEvent event = new PlayerBuyUpgradeEvent(
				player,
				arena.getApiAdapter(),
				team,
				level,
				problems,
				true,
				true,
				true,
				true
		);
			
		Bukkit.getPluginManager().callEvent(event);
			
		// check problems
		if(!event.getProblems().isEmpty()){
			// notify about the first problem
			try{
				event.getProblems().get(0).handleNotification(event);
			}catch(Throwable e){
				e.printStackTrace();
			}
			
			return false;
		}
			
		// take payment
		if(event.isTakingPayments()){
			// removeSimilar is called once for each dropping material of the price type, each time
			// with the full price amount.
			for(ItemStack is:level.getPriceDropType().getDroppingMaterials())
				ParseUtil.removeSimilar(
						player,
						is,
						level.getPriceAmount(arena.getApiAdapter(), team)
				);
		}
			
		// get trigger handler
		final UpgradeTriggerHandler triggerHandler = level.getTriggerHandler();
			
		// send message
		if(event.isBroadcastingMessage()){
			// "lvl" is one below the bought level, so buying level 2 shows 1 to 2. Every player in
			// the team gets the message.
			for(Player p:arena.getPlayersInTeam(team))
				MessageBuilder.ofConfig(
						level.isTrap()
								? Message.UpgradeShop_Buy_Trap_Broadcast
								: Message.UpgradeShop_Buy_Upgrade_Broadcast
				)
				.setPlaceholder("player", ParseUtil.getPlayerDisplayName(player))
				.setPlaceholder("upgrade", triggerHandler != null ? triggerHandler.getName(player) : "")
				.setPlaceholder("lvl", level.getLevel() - 1)
				.setPlaceholder("newlvl", level.getLevel())
				.send(p);
		}
			
		// play sound
		if(event.isBroadcastingSound())
			SoundEffects.UPGRADESHOP_BUYSUCCESS.play(player);
			
		// do upgrade
		if(event.isDoingUpgrade()){
			// Traps go into the team's queue, and other levels are applied at once. When a
			// listener turns this step off, the method returns false after payment, message and
			// sound have already run.
			if(level.isTrap())
				upgradeState.queueTrap(new QueuedTrap(level, player), false);
			else
				upgradeState.doUpgrade(level, player);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Always adds three items in columns 3 to 5 of the given row, unless the player has no arena,
	 * team or state, in which case it adds nothing. Slot i shows the i-th queued trap or an empty
	 * marker. For example, with two queued traps the row shows both trap icons and then a glass
	 * marker.
	 */
	public static void addQueuedTrapItems(ChestGUI gui, Player player, int queueLevel){
		de.ralvoria.bedwars.api.arena.Arena arena = GameAPI.get().getArenaByPlayer(player);
		Team team = arena != null ? arena.getPlayerTeam(player) : null;
		UpgradeState state = team != null ? arena.getUpgradeState(team) : null;
		
		if(state == null)
			return;
		
		AddItemCondition condition = AddItemCondition.within(3, 5, queueLevel, queueLevel);
		List<UpgradeLevel> queuedTraps = state.getQueuedTraps().stream().map(QueuedTrap::getLevel).collect(Collectors.toList());
		
		for(int i = 1; i <= 3; i++){
			if(queuedTraps.size() >= i)
				gui.addItem(createTrapItem(queuedTraps.get(i - 1), player, i), condition);
			else
				gui.addItem(createTrapItem(null, player, i), condition);
		}
	}

	/**
	 * An empty slot's stack count is its queue position, so the third marker shows 3. A queued
	 * trap shows a count of 1. The name is applied only when the message resolves to non-null
	 * text.
	 */
	private static ItemStack createTrapItem(UpgradeLevel level, Player player, int queueLevel){
		boolean hasTrap = level != null;
		ItemStack stack = hasTrap
				? level.getIcon()
				: ItemBuilder.create(ItemType.LIGHT_GRAY_STAINED_GLASS);

		Message displayNameMsg = hasTrap
				? Message.UpgradeShop_QueuedTrap_Icon
				: Message.UpgradeShop_UnQueuedTrap_Icon;

		String text = MessageBuilder.ofConfig(displayNameMsg)
				.setPlaceholder("trap-name", hasTrap && level.getTriggerHandler() != null ? level.getTriggerHandler().getName(player) : "")
				.setPlaceholder("queue-level", queueLevel)
				.done(player);

		if(text != null){
			ItemUtils.setNameAndLore(
					stack,
					text,
					ChatColor.RED
			);
		}

		stack.setAmount(hasTrap ? 1 : queueLevel);

		return ItemUtils.hideAttributes(stack);
	}
}
