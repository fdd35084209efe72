/*
 * Handles every player click as a cascade in which the first matching stage usually returns. The
 * world edit selection hook sees each event first, then come special blocks, then spectator hotbar
 * items, then the setup tool for players outside arenas, and last the arena rules. In running
 * games it opens arena chests through a cancellable API event, guards axes, interactable blocks
 * and standing beds, awards the ender pearl achievement and dispatches special items. Lobby arenas
 * cancel everything but run lobby items, and end lobbies cancel everything. Players in no arena
 * are blocked only while a hub teleport is pending.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.player.PlayerInteractSpecialBlockEvent;
import de.ralvoria.bedwars.api.event.player.PlayerOpenArenaChestEvent;
import de.ralvoria.bedwars.api.event.player.PlayerOpenArenaChestEvent.ChestType;
import de.ralvoria.bedwars.api.event.player.PlayerUseLobbyItemEvent;
import de.ralvoria.bedwars.api.event.player.SpectatorItemUseEvent;
import de.ralvoria.bedwars.api.game.lobby.LobbyItem;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.api.world.block.SpecialBlock;
import de.ralvoria.bedwars.tools.location.IntXYZ;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PlayerInteractListener implements Listener {

	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent event) {
		// The selection hook runs before any check or return, so it sees every interaction, left
		// clicks included.
		ServiceRegistry.hookManager.get(WorldEditSelectionTool.class).onInteract(event);

		final Player player = event.getPlayer();
		final Action action = event.getAction();
		final Block clickedBlock = event.getClickedBlock();
		final Material blockType = clickedBlock != null ? clickedBlock.getType() : null;
		final ItemStack itemInHand = event.getItem();
		// With no held item the mapping defaults to AIR; later checks still guard against a null
		// mapping.
		final MaterialMapping item = itemInHand != null ? MaterialMapping.findByMaterial(itemInHand.getType(), ItemKind.ITEM, MaterialMapping.AIR) : MaterialMapping.AIR;

		if (player == null || action == null)
			return;

		// SPECIAL BLOCK
		{
			// Left clicks are excluded, so hitting a special block is not intercepted here.
			if (clickedBlock != null && action != Action.LEFT_CLICK_BLOCK) {
				final WorldUtil worldUtil = WorldUtil.get(player.getWorld());
				final SpecialBlock block = worldUtil.getBlock(clickedBlock);

				if (block != null) {
					// The cancel comes first, so vanilla never acts on a special block even when
					// anti-spam or the API event stops further handling.
					event.setCancelled(true);

					if (Config2.sign_antispam_enabled) {
						// The delay is at least one second: a configured 0.5 gives 1000 ms, and
						// 2.5 gives 2500 ms.
						final double delay = Math.max(Config2.sign_antispam_delay, 1D) * 1000D;
						final long lastClick = ServiceRegistry.playerMetadata.getOrDefault(player, PlayerAction.MetadataKey.SHORT_ANTI_SPAM_TIME, 0L);

						// Ignored clicks do not refresh the timestamp, so the window counts from
						// the last accepted click: accepted at 0 ms with a 1000 ms delay, a click
						// at 800 ms is dropped and one at 1001 ms passes.
						if (System.currentTimeMillis() - lastClick <= delay)
							return;

						ServiceRegistry.playerMetadata.set(player, PlayerAction.MetadataKey.SHORT_ANTI_SPAM_TIME, System.currentTimeMillis());
					}

					// fire event
					{
						final PlayerInteractSpecialBlockEvent apiEvent = new PlayerInteractSpecialBlockEvent(player, block);

						Bukkit.getPluginManager().callEvent(apiEvent);

						if (apiEvent.isCancelled())
							return;
					}

					// handle
					try {
						// Exceptions from the block's own logic are printed and swallowed rather
						// than propagated out of the listener.
						block.onInteract(player, event);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					return;
				}
			}
		}

		// SPECTATOR ITEM
		{
			// Spectator items react only to right clicks, and only when the session's arena
			// resolves to a native arena.
			if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
				final PlayerSession session = SpectatorManager.getSpectator(player);
				final Arena2 arena = session != null ? (Arena2) session.getArena().getNative() : null;

				if (arena != null) {
					// The cancel comes before any other check, so a spectator's right click never
					// reaches the world, even when no item matches.
					event.setCancelled(true);

					if (session.isProcessingKick())
						return;

					if (itemInHand == null || itemInHand.getType() == Material.AIR) // it really should be a non-null item
						return;

					// Spectator items are looked up by the held hotbar slot, not by the item
					// itself.
					final Optional<SpectatorHandler> itemOpt = Registries.spectatorItems.find(player.getInventory().getHeldItemSlot());

					if (itemOpt.isPresent()) {
						final SpectatorHandler spectatorItem = itemOpt.get();
						final SpectatorItemUseEvent apiEvent = new SpectatorItemUseEvent(session, spectatorItem);

						Bukkit.getPluginManager().callEvent(apiEvent);
						if (apiEvent.isCancelled())
							return;

						// An item with neither a handler nor commands only reports an error to the
						// player.
						if (spectatorItem.getHandler() == null
								&& spectatorItem.getCommands().isEmpty()) {
							MessageBuilder.ofConfig(Message.Item_Error_MissingHandlerOrCommand)
									.setPlaceholder("item", ChatColor.stripColor(spectatorItem.getConfigName()))
									.send(player);
							return;
						}

						// run commands
						if (spectatorItem.isCommandsAsConsole()) {
							for (String command : spectatorItem.getCommands())
								Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{player}", player.getName()));
						} else {
							for (String command : spectatorItem.getCommands())
								Bukkit.dispatchCommand(player, command.replace("{player}", player.getName()));
						}

						// run handler
						if (spectatorItem.getHandler() != null) {
							try{
								spectatorItem.getHandler().handleUse(session, spectatorItem);
							}catch(Throwable e){
								// A handler failure is logged with the handler id and the owning
								// plugin's name, and is not rethrown.
								MBedwars.instance.getLogger().log(Level.SEVERE, "Could not pass spectator item handler " + spectatorItem.getHandlerId() + " to " + spectatorItem.getHandler().getPlugin().getDescription().getFullName(), e);
							}
						}
					}

					return;
				}
			}
		}

		// ARENA
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		// LOBBY ITEM
		{
			// The setup tool is recognised only outside arenas: it must be a chest whose display
			// name equals the setup tool name exactly.
			if (arena == null) {
				// its a lobby item
				final ItemStack setupItem = event.getItem();

				if (setupItem != null) {
					final String displayName = ItemUtils.getDisplayName(setupItem);

					if (displayName != null && setupItem.getType() == Material.CHEST && displayName.equals(ConfigUtil.SETUP_TOOL_NAME)) {
						event.setCancelled(true);

						ServiceRegistry.setupToolManager.activate(player);
						return;
					}
				}
			}
		}

		// IN GAME
		if (arena != null) {

			// Prevent from destroying farmland
			if (!Config2.destroyable_farmland) {
				// PHYSICAL actions include treading on blocks, so trampling farmland is blocked
				// when destroyable_farmland is off.
				if (event.getAction() == Action.PHYSICAL && clickedBlock != null && MaterialMapping.findByMaterial(blockType, ItemKind.BLOCK) == MaterialMapping.FARMLAND) {
					event.setCancelled(true);
					return;
				}
			}

			// arena is running
			if (arena.getStatus() == ArenaStatus.RUNNING) {
				// Prevent from modifying chests
				{
					// A block that is not an arena chest yields a null chest type and falls
					// through to the later checks.
					final ChestType chestType = clickedBlock != null ? arena.getChestType(clickedBlock) : null;

					if (action == Action.RIGHT_CLICK_BLOCK && chestType != null) {
						// The supplier is only invoked after listeners have let the open go ahead.
						final Supplier<Inventory> supplier = arena.getChestInventorySupplier(clickedBlock, chestType, player);
						final PlayerOpenArenaChestEvent apiEvent = new PlayerOpenArenaChestEvent(player, arena.getApiArena(),
								arena.getPlayerManager().getPlayerTeam(player), supplier,
								clickedBlock, chestType, PlayerOpenArenaChestEvent.OpenPurpose.REGULAR);

						Bukkit.getPluginManager().callEvent(apiEvent);

						if (apiEvent.isCancelled()) {
							event.setCancelled(true);
							return;
						}

						// Vanilla chests open normally once uncancelled. Other types open the
						// supplied inventory with a simulated chest opening at the block, and the
						// chest location is stored under OPEN_CHEST.
						if (chestType == ChestType.VANILLA) {
							event.setCancelled(false);
						} else {
							event.setCancelled(true);

							player.openInventory(supplier.get());
							ServerVersion.getNms().simulateChestOpening(clickedBlock.getWorld(), clickedBlock.getX(), clickedBlock.getY(), clickedBlock.getZ());

							ServiceRegistry.playerMetadata.set(player, PlayerAction.MetadataKey.OPEN_CHEST, clickedBlock.getLocation());
						}

						return;
					}
				}

				// An axe on a block that is not buildable is cancelled without returning, so later
				// stages still run; the special item handler below may replace this cancelled
				// state.
				if (action == Action.RIGHT_CLICK_BLOCK && item != null && item.isAxe() && !arena.isBuildable(new IntXYZ(clickedBlock)))
					event.setCancelled(true);

				// Prevent from interacting with things
				if ((!Config2.interacting && action == Action.RIGHT_CLICK_BLOCK && blockType != null)
						&& ((!player.isSneaking() || itemInHand == null || itemInHand.getType() == Material.AIR) && MaterialUtil.getInteractableMaterials().contains(blockType))) {
					// sneaking with an item in the hand still allows the interaction
					event.setCancelled(true);
					return;
				}

				// bed that was clicked cancels any event
				if (!Config2.bed_interactable && action == Action.RIGHT_CLICK_BLOCK) {
					if (!player.isSneaking() || itemInHand == null || itemInHand.getType() == Material.AIR) {
						final Team teamOfBed = arena.getTeamManager().findTeamByBed(clickedBlock.getLocation());

						if (teamOfBed != null && !arena.getTeamManager().isBedDestroyed(teamOfBed)) {
							event.setCancelled(true);
							return;
						}
					}
				}

				if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
					if (itemInHand == null || itemInHand.getType() == null) // it really should be a non-null item
						return;

					// Achievements
					{
						if (itemInHand.getType() == Material.ENDER_PEARL)
							PlayerAchievements.acquireForPlayer(player, achievement -> achievement.earn(DefaultPlayerAchievement.USE_ENDERPEARL));
					}

					// items
					{
						final ItemMeta meta = itemInHand.getItemMeta();

						// This uses the same routing rule as for entities, but the clicked block
						// and face are passed on, and the handler's return value replaces the
						// current cancelled state.
						if (ItemTags.fromMeta(meta) == ItemTags.SPECIAL_ITEM && (item == null || !item.isSpecial())) {
							final boolean mainHand = ServerVersion.getNms().allowInteraction(event);

							event.setCancelled(SpecialItemUseHandler2.useSpecialItem(player, arena, clickedBlock, event.getBlockFace(), meta, itemInHand, mainHand, event.isCancelled()));
						}
					}
				}
			} else if (arena.getStatus() == ArenaStatus.LOBBY) { // arena is in lobby
				// cancel all interactions
				{
					// Every lobby interaction is cancelled, while lobby item logic below still
					// runs.
					event.setCancelled(true);
				}

				// lobby items
				if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
					if (event.getItem() == null || event.getItem().getType() == null) // it really should be a non-null item
						return;

					// Resends the inventory to the client after the cancelled click.
					player.updateInventory();

					// Lobby items are resolved by held slot and by what is visible to this player
					// in this arena.
					final LobbyItem lobItem = GameAPI.get().getVisibleLobbyItem(event.getPlayer().getInventory().getHeldItemSlot(), player, arena.getApiArena());

					if (lobItem == null)
						return;

					// fire event
					{
						final PlayerUseLobbyItemEvent apiEvent = new PlayerUseLobbyItemEvent(player, lobItem, arena.getApiArena(), itemInHand);

						Bukkit.getPluginManager().callEvent(apiEvent);

						if (apiEvent.isCancelled())
							return;
					}

					// An item with neither a handler nor commands only reports an error.
					if (lobItem.getHandler() == null && lobItem.getCommands().isEmpty()) {
						MessageBuilder.ofConfig(Message.Item_Error_MissingHandlerOrCommand)
								.setPlaceholder("item", ChatColor.stripColor(lobItem.getConfigName()))
								.send(player);
						return;
					}

					// Commands run before the handler, with {player} replaced by the player's
					// name.
					if (lobItem.isCommandsAsConsole()) {
						for (String command : lobItem.getCommands()) // run commands (as console)
							Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{player}", player.getName()));
					} else {
						for (String command : lobItem.getCommands()) // run commands (as user)
							Bukkit.dispatchCommand(player, command.replace("{player}", player.getName()));
					}

					if (lobItem.getHandler() != null) {
						try {
							lobItem.getHandler().handleUse(player, arena.getApiArena(), lobItem);
						} catch (Throwable t) {
							// Handler failures are printed and swallowed so that lobby item errors
							// do not escape the listener.
							t.printStackTrace();
						}
					}
				}

			} else if (arena.getStatus() == ArenaStatus.END_LOBBY) { // arena is in end-lobby
				// cancel all interactions
				event.setCancelled(true);
			}
		} else {
			// outside of game
			if (ServiceRegistry.teleportManager.isHubTeleportPending(player))
				event.setCancelled(true);
		}
	}
}
