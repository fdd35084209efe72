/*
 * Opens a team's upgrade shop GUI and carries out purchases from it. The entry methods resolve the
 * player's arena and team, then openUpgradeShopLayout fires PlayerOpenUpgradeShopEvent, gathers
 * the upgrade levels to show, builds the GUI with UpgradeShopBuilder through asyncTaskRunner and
 * opens it in the callback once a post event has run. tryBuyUpgrade checks the arena and upgrade
 * state, lets PlayerBuyUpgradeEvent listeners add problems or turn steps off, then takes payment,
 * broadcasts, plays a sound and applies the upgrade or queues the trap. fillQueuedTrapSlots shows
 * the first three queued traps and fills unused queue slots with glass placeholders.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerBuyUpgradeEvent;
import de.ralvoria.bedwars.api.event.player.PlayerOpenUpgradeShopEvent;
import de.ralvoria.bedwars.api.game.upgrade.QueuedTrap;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeShopOpenCause;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandler;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.gui.AddItemCondition;
import de.ralvoria.bedwars.tools.gui.ClickListener;
import de.ralvoria.bedwars.tools.gui.GUIItem;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class UpgradeShopOpener {

	// open upgrade shop for the team the player is in
	public static void openUpgradeShop(Player player, UpgradeShopOpenCause cause){
		// A player outside any arena gets null for both arena and team, and the shop still opens
		// without arena data.
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);
		final Team team = arena != null ? arena.getPlayerManager().getPlayerTeam(player) : null;

		openUpgradeShopForTeam(player, arena, team, cause);
	}

	// open upgrade shop for the team the player is in
	public static void openUpgradeShopWithLayout(Player player, UpgradeShopLayout layout, UpgradeShopOpenCause cause){
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);
		final Team team = arena != null ? arena.getPlayerManager().getPlayerTeam(player) : null;

		openUpgradeShopLayout(player, arena, team, layout, cause, null);
	}

	public static void openUpgradeShopForTeam(Player player, @Nullable Arena2 arena2, @Nullable Team team, UpgradeShopOpenCause cause){
		Validate.notNull(player, "player");
		Validate.notNull(cause, "cause");

		// When no valid layout is configured the player is told to report it and no shop opens.
		if(ChatColors.getLayoutForPlayer(player) == null){
			player.sendMessage(ChatColor.DARK_RED + "Please report this to an admin: "
					+ ChatColor.RED + "\"" + ChatColors.layoutName + "\" is not a valid upgrade shop layout. Rename it in upgrade-shop.yml");

			return;
		}

		openUpgradeShopLayout(player, arena2, team, ChatColors.getLayoutForPlayer(player), cause, null);
	}

	public static void openUpgradeShopLayout(Player player, @Nullable Arena2 arena2, @Nullable Team team, UpgradeShopLayout layout, UpgradeShopOpenCause cause, @Nullable Object layoutData){
		Validate.notNull(player, "player");
		Validate.notNull(layout, "layout");
		Validate.notNull(cause, "cause");

		// Without both arena and team there is no stored team state, so a fresh state is created
		// to render the shop.
		final UpgradeStateImpl upgradeState =
				arena2 != null && team != null ? arena2.getTeamData().getTeamSettings(team) : new UpgradeStateImpl(null, team);
		final PlayerOpenUpgradeShopEvent preEvent = new PlayerOpenUpgradeShopEvent(
				player,
				arena2 != null ? arena2.getArena() : null,
				team,
				layout,
				cause,
				layoutData);

		// Listeners may cancel the opening entirely.
		Bukkit.getPluginManager().callEvent(preEvent);
		if(preEvent.isCancelled())
			return;

		// Layout and layout data are read back from the event because listeners may have replaced
		// them.
		final UpgradeShopLayout layoutFin = preEvent.getLayout();
		final Object layoutDataFin = preEvent.getLayoutData();
		// Remembered so the callback can abort if the player had an inventory open and has closed
		// it while the GUI was being built.
		final boolean wasInventoryOpen = BukkitLookup.hasInventoryOpen(player);
		final List<UpgradeLevel> upgradeLevels = getShopUpgradeLevels(upgradeState, arena2);

		// create the gui, then open it
		LeaderboardEntry.acquireForPlayer(player, (entry) -> ServiceRegistry.asyncTaskRunner.runAsync(
				() -> UpgradeShopBuilder.createUpgradeShop(layoutFin, layoutDataFin, player, team, arena2, entry, upgradeLevels, upgradeState),
				(postEvent) -> {
					// Nothing opens when the builder returned no event or the player has left the
					// arena in the meantime.
					if(postEvent == null || (arena2 != null && !arena2.getPlayerManager().containsPlayer(player)))
						return;
					else if(wasInventoryOpen && !BukkitLookup.hasInventoryOpen(player))
						return;

					// A null GUI after this event stops the opening.
					Bukkit.getPluginManager().callEvent(postEvent);
					if(postEvent.getGUI() == null)
						return;

					// The open sound plays only for causes marked as initial.
					if(cause.isInitial())
						SoundEffects.UPGRADESHOP_OPEN.play(player);

					postEvent.getGUI().open(player);

					// mark as viewing in a gui
					if(!postEvent.getGUI().getPlayers().isEmpty()){
						// The marker is set only when the GUI actually registered the player as a
						// viewer, and the close listener removes it again.
						ServiceRegistry.playerMetadata.addMarker(player, PlayerAction.ViewType.OPEN_UPGRADE_SHOP);

						postEvent.getGUI().addCloseListener(
								(p) -> ServiceRegistry.playerMetadata.removeMarker(p, PlayerAction.ViewType.OPEN_UPGRADE_SHOP));
					}
				}
		));
	}

	/**
	 * Returns true only when the upgrade was applied or the trap queued; purchases are refused
	 * unless the arena is running and the team has stored upgrade state.
	 */
	static boolean tryBuyUpgrade(UpgradeLevel upgrade, Player player, Team team, Arena2 arena2, Upgrade.State upgradeState){
		if(arena2 == null || arena2.getStatus() != ArenaStatus.RUNNING)
			return false;

		final UpgradeStateImpl state = arena2.getTeamData().getTeamSettings(team);

		if(state == null)
			return false;

		final List<PlayerBuyUpgradeEvent.Problem> problems = new ArrayList<>();

		// check for problems
		if(upgradeState == Upgrade.State.NOT_UPGRADEABLE)
			problems.add(PlayerBuyUpgradeEvent.DefaultProblem.NOT_ENOUGH_ITEMS.get());
		// NOT_UPGRADEABLE is reported as a lack of items and MAXIMUM as the top level reached;
		// listeners can still add or remove problems.
		if(upgradeState == Upgrade.State.MAXIMUM)
			problems.add(PlayerBuyUpgradeEvent.DefaultProblem.MAX_UPGRADE_VALUE.get());

		final PlayerBuyUpgradeEvent event = new PlayerBuyUpgradeEvent(
				player,
				arena2.getArena(),
				team,
				upgrade,
				problems,
				true, true, true, true);

		// -- EVENT "BUY UPGRADE"
		Bukkit.getPluginManager().callEvent(event);

		// Only the first problem notifies the player; an exception from that handler is printed
		// and the purchase still fails.
		if(!event.getProblems().isEmpty()){
			try{
				event.getProblems().get(0).handleNotification(event);
			}catch(Throwable e){
				e.printStackTrace();
			}

			return false;
		}

		// take payments
		if(event.isTakingPayments()){
			// Payment uses the drop type's custom handler, if any, and also takes the price amount
			// of each of its dropping materials.
			final Spawner2 dropType = (Spawner2) upgrade.getPriceDropType();
			final int amount = upgrade.getPriceAmount(arena2.getArena(), team);

			// custom handler
			if(dropType.getCustomHandler() != null){
				// If the custom handler throws, the purchase fails before any materials are taken.
				try{
					dropType.getCustomHandler().take(player, amount);
				}catch(Exception e){
					e.printStackTrace();
					return false;
				}
			}

			// material handler
			final ItemStack[] materials = dropType.getDroppingMaterials();

			for(ItemStack material: materials)
				BukkitLookup.takeItems(player, material, amount);
		}

		// do upgrade
		final UpgradeTriggerHandler triggerHandler = upgrade.getTriggerHandler();

		// broadcast message
		if(event.isBroadcastingMessage()){
			// Every team member is told; lvl is one below the new level, so buying level 2 shows 1
			// and 2.
			for(Player p: arena2.getPlayerManager().getTeamPlayers(team)){
				MessageBuilder
						.ofConfig(upgrade.isTrap() ? Message.UpgradeShop_Buy_Trap_Broadcast : Message.UpgradeShop_Buy_Upgrade_Broadcast)
						.setPlaceholder("player", BukkitLookup.getPlayerDisplayName(player))
						.setPlaceholder("upgrade", triggerHandler != null ? triggerHandler.getName(player) : "")
						.setPlaceholder("lvl", upgrade.getLevel() - 1)
						.setPlaceholder("newlvl", upgrade.getLevel())
						.send(p);
			}
		}

		// play sound
		if(event.isBroadcastingSound())
			SoundEffects.UPGRADESHOP_BUYSUCCESS.play(player);

		// do actual upgrade
		if(event.isDoingUpgrade()){
			// Traps go into the team's trap queue, other upgrades are applied to the team state
			// straight away.
			if(upgrade.isTrap())
				state.queueTrap(new QueuedTrap(upgrade, player), false);
			else
				state.doUpgrade(upgrade, player);

			return true;
		}

		return false;
	}

	/**
	 * Looks up the player's arena, team and upgrade state through GameAPI and does nothing when
	 * any of them is missing.
	 */
	public static void fillQueuedTrapSlots(ChestGUI gui, Player player, int amount){
		final Arena arena = GameAPI.get().getArenaByPlayer(player);
		final Team team = arena != null ? arena.getPlayerTeam(player) : null;
		final UpgradeState state = team != null ? arena.getUpgradeState(team) : null;

		if(state == null)
			return;

		final AddItemCondition slotCondition = AddItemCondition.within(3, 5, amount, amount);
		final Queue<QueuedTrap> queuedTraps = state.getQueuedTraps();
		int queueLevel = 1;

		// Queued traps are shown in queue order, numbered from 1.
		for(QueuedTrap trap: queuedTraps){
			gui.addItem(createQueuedTrapItem(trap, player, queueLevel, state), slotCondition);

			// Stops after three traps, so with five queued only the first three appear.
			if(++queueLevel > 3)
				break;
		}

		// Fills the remaining slots up to three with placeholders, e.g. one queued trap adds
		// placeholders for levels 2 and 3.
		while(queueLevel <= 3)
			gui.addItem(createQueuedTrapItem(null, player, queueLevel++, state), slotCondition);
	}

	/**
	 * A placeholder's stack size is its queue level, while a trap shows one item; only the buyer
	 * gets a clickable item, and only when trap removal is enabled.
	 */
	private static GUIItem createQueuedTrapItem(@Nullable QueuedTrap trap, Player player, int queueLevel, UpgradeState state){
		final UpgradeLevel level = trap != null ? trap.getLevel() : null;
		final boolean gotTrap = trap != null;

		// create item
		final ItemStack item = gotTrap ?
				level.getIcon() :
				ItemFactory.create(MaterialMapping.LIGHT_GRAY_STAINED_GLASS);

		// set name
		final String name = MessageBuilder
				.ofConfig(gotTrap ? Message.UpgradeShop_QueuedTrap_Icon : Message.UpgradeShop_UnQueuedTrap_Icon)
				.setPlaceholder("trap-name", gotTrap && level.getTriggerHandler() != null ? level.getTriggerHandler().getName(player) : "")
				.setPlaceholder("queue-level", queueLevel)
				.done(player);

		if(name != null)
			ItemUtils.setNameAndLore(item, name, ChatColor.RED);

		// set amount
		item.setAmount(gotTrap ? 1 : queueLevel);

		// set attributes
		ItemUtils.hideAttributes(item);

		// handle clicking
		if(trap == null || !ChatColors.trapRemovable)
			return new GUIItem(item, ClickListener.Silent.INSTANCE);
		else if(!player.getUniqueId().equals(trap.getBuyerUUID()))
			return new GUIItem(item, ClickListener.Silent.INSTANCE);
		else {
			// add lore
			final ItemMeta meta = item.getItemMeta();
			// The existing lore is copied so a blank line and the removal hint can be added below
			// it.
			final List<String> lore = new ArrayList<>(meta.getLore());
			lore.add("");
			lore.add(MessageBuilder
					.ofConfig(Message.UpgradeShop_TrapRemove_Lore)
					.done(player));
			meta.setLore(lore);
			item.setItemMeta(meta);

			// Clicks flagged as free are ignored; any other click removes this trap from the
			// team's queue.
			return new GUIItem(item, (p, free, placed) -> {
			if(free)
				return;

			state.removeTrap(trap, player);

		});
		}
	}

	/**
	 * Shows each upgrade at the level the team would buy next, or at its maximum level when none
	 * is left.
	 */
	private static List<UpgradeLevel> getShopUpgradeLevels(UpgradeState upgradeState, Arena2 arena){
		final Arena baseArena = arena != null ? arena.getArena() : null;
		// Restrictions are only checked against a real arena; without one every upgrade passes.
		final List<UpgradeLevel> levels = Registries.upgrades.getValues().stream()
				.filter(s -> s.getRestriction() == null || arena == null || s.getRestriction().check(baseArena))
				.map(s -> {
					final UpgradeLevel current = upgradeState.getNextUpgradeLevel(s);

					return current != null ? current : s.getMaxLevel();
				})
				.collect(Collectors.toCollection(ArrayList::new));

		if(arena == null){
			levels:{
				for(Iterator<UpgradeLevel> it = levels.iterator(); it.hasNext();){
					final UpgradeLevel upgradeLevel = it.next();

					// Without an arena, a restricted level is dropped when another level shares
					// its trigger handler id, so unchecked restrictions don't list the same
					// trigger twice.
					if(upgradeLevel.getUpgrade().getRestriction() != null && levels.stream()
							.anyMatch(l -> upgradeLevel != l && upgradeLevel.getTriggerHandlerId().equals(l.getTriggerHandlerId()))){
						it.remove();
					}
				}
			}
		}

		return levels;
	}

}
