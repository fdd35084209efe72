/*
 * Single Bukkit listener that receives server, world, chunk, player, inventory, block and entity
 * events and forwards each one to a static method of a dedicated handler class. It keeps no logic
 * of its own apart from the interactedWithEntity flag. Item pickups and entity damage each reach
 * two handlers: a first one at HIGH or NORMAL priority, then a second one that Bukkit calls later
 * and, through ignoreCancelled, only when no listener has cancelled the event by then.
 */
package de.ralvoria.bedwars;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

public class BedwarsEventListener implements Listener {
	
	/**
	 * Public static flag set to true before every entity interaction is forwarded; nothing in this
	 * class sets it back to false.
	 */
	public static boolean interactedWithEntity = false;
	
	// ===============================
	// ============ EVENTS ===========
	// ===============================
	@EventHandler
	public void onPlayerJoin(final PlayerJoinEvent event) {
		// Handlers with no priority set run at NORMAL and, because ignoreCancelled defaults to
		// false, also receive events that earlier listeners already cancelled.
		PlayerJoinHandler.onPlayerJoin(event);
	}
	
	@EventHandler
	public void onPlayerQuit(final PlayerQuitEvent event) {
		PlayerQuitHandler.onPlayerQuit(event);
	}
	
	/**
	 * LOWEST makes this run before listeners of every higher priority, so they see whatever
	 * PlayerDeathHandler changed on the event.
	 */
	@EventHandler(priority=EventPriority.LOWEST)
	public void onPlayerDeath(final PlayerDeathEvent event) {
		PlayerDeathHandler.onPlayerDeath(event);
	}
	
	/**
	 * HIGHEST runs after all lower priorities, so changes PlayerRespawnHandler makes to the event
	 * outlast theirs; only MONITOR listeners come later.
	 */
	@EventHandler(priority=EventPriority.HIGHEST)
	public void onPlayerRespawn(final PlayerRespawnEvent event) {
		PlayerRespawnHandler.onPlayerRespawn(event);
	}
	
	@EventHandler
	public void onInventoryClick(final InventoryClickEvent event) {
		InventoryClickHandler.onInventoryClick(event);
	}
	
	@EventHandler
	public void onInventoryDrag(final InventoryDragEvent event) {
		InventoryDragHandler.onInventoryDrag(event);
	}
	
	@EventHandler
	public void onInventoryClose(final InventoryCloseEvent event) {
		InventoryCloseHandler.onInventoryClose(event);
	}
	
	@EventHandler
	public void onPlayerInteractEntity(final PlayerInteractEntityEvent event) {
		// The flag is raised before the handler runs, so PlayerInteractEntityHandler already sees
		// it as true.
		interactedWithEntity = true;
		PlayerInteractEntityHandler.onPlayerInteractEntity(event);
	}
	
	@EventHandler
	public void onBlockBreak(final BlockBreakEvent event) {
		BlockBreakHandler.onBlockBreak(event);
	}
	
	/**
	 * HIGH runs after NORMAL and lower listeners, so what BlockPlaceHandler sets on the event
	 * takes precedence over them.
	 */
	@EventHandler(priority=EventPriority.HIGH)
	public void onBlockPlace(final BlockPlaceEvent event)  {
		BlockPlaceHandler.onBlockPlace(event);
	}
	
	/**
	 * Also at HIGH, so CreatureSpawnHandler acts after NORMAL-priority listeners on every creature
	 * spawn.
	 */
	@EventHandler(priority=EventPriority.HIGH)
	public void onCreatureSpawn(final CreatureSpawnEvent event) {
		CreatureSpawnHandler.onCreatureSpawn(event);
	}
	
	@EventHandler
	public void onPlayerTeleport(final PlayerTeleportEvent event) {
		PlayerTeleportHandler.onPlayerTeleport(event);
	}
	
	@EventHandler
	public void onFoodLevelChange(final FoodLevelChangeEvent event) {
		FoodLevelChangeHandler.onFoodLevelChange(event);
	}
	
	/**
	 * First pickup pass; if it or any other listener cancels the pickup, the MONITOR pass below is
	 * skipped.
	 */
	@EventHandler(priority=EventPriority.HIGH)
	public void onPlayerPickupItem(final PlayerPickupItemEvent event) {
		PlayerPickupItemHandler.onPlayerPickupItem(event);
	}
	
	/**
	 * MONITOR runs last, so shareDroppedItem acts only on pickups that every other listener let
	 * through.
	 */
	@EventHandler(priority=EventPriority.MONITOR, ignoreCancelled = true)
	public void onItemPickupMonitor(final PlayerPickupItemEvent event) {
		PlayerPickupItemHandler.shareDroppedItem(event);
	}
	
	@EventHandler
	public void onPlayerInteract(final PlayerInteractEvent event) {
		PlayerInteractHandler.onPlayerInteract(event);
	}
	
	@EventHandler
	public void onEntityDamageByEntity(final EntityDamageByEntityEvent event) {
		EntityDamageByEntityHandler.onDamageByEntity(event);
	}
	
	/**
	 * All entity damage, including damage by entities, reaches EntityDamageHandler here at NORMAL
	 * priority.
	 */
	@EventHandler
	public void onEntityDamage(final EntityDamageEvent event) {
		EntityDamageHandler.onEntityDamage(event);
	}
	
	/**
	 * Runs after the NORMAL pass; ignoreCancelled keeps cancelled damage from reaching
	 * restoreUnbreakableArmor.
	 */
	@EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled = true)
	public void onEntityDamageIgnoreCancelled(final EntityDamageEvent event) {
		EntityDamageHandler.restoreUnbreakableArmor(event);
	}
	
	/**
	 * Called for every player movement, so the work in PlayerMoveHandler is paid on each one.
	 */
	@EventHandler
	public void onPlayerMove(final PlayerMoveEvent event) {
		PlayerMoveHandler.onPlayerMove(event);
	}
	
	@EventHandler
	public void onPlayerToggleFlight(final PlayerToggleFlightEvent event) {
		PlayerToggleFlightHandler.onPlayerToggleFlight(event);
	}
	
	@EventHandler
	public void onGameModeChange(final PlayerGameModeChangeEvent event) {
		GameModeChangeHandler.onGameModeChange(event);
	}
	
	@EventHandler
	public void onPlayerDropItem(final PlayerDropItemEvent e) {
		PlayerDropItemHandler.onPlayerDropItem(e);
	}
	
	@EventHandler
	public void onEntityExplode(final EntityExplodeEvent event) {
		EntityExplodeHandler.onEntityExplode(event);
	}
	
	@EventHandler
	public void onServerListPing(final ServerListPingEvent event) {
		ServerListPingHandler.buildMotd(event);
	}
	
	/**
	 * Chat events are asynchronous in Bukkit, so PlayerChatHandler may run off the main server
	 * thread.
	 */
	@EventHandler(priority=EventPriority.HIGH)
	public void onAsyncPlayerChat(final AsyncPlayerChatEvent event) {
		PlayerChatHandler.onAsyncPlayerChat(event);
	}
	
	@EventHandler
	public void onExpChange(final PlayerExpChangeEvent event) {
		ExpChangeHandler.onExpChange(event);
	}
	
	@EventHandler
	public void onEntityTeleport(final EntityTeleportEvent event) {
		EntityTeleportHandler.onEntityTeleport(event);
	}
	
	@EventHandler
	public void onCommandPreprocess(final PlayerCommandPreprocessEvent event) {
		CommandPreprocessHandler.onCommandPreprocess(event);
	}
	
	@EventHandler
	public void onWorldLoad(final WorldLoadEvent event) {
		WorldLoadHandler.onWorldLoad(event);
	}
	
	@EventHandler
	public void onChunkLoad(final ChunkLoadEvent event) {
		ChunkLoadHandler.onChunkLoad(event);
	}
	
	@EventHandler
	public void onPlayerPortal(final PlayerPortalEvent event) {
		PlayerPortalHandler.onPlayerPortal(event);
	}
	
	@EventHandler
	public void onBedEnter(final PlayerBedEnterEvent event) {
		BedEnterHandler.onBedEnter(event);
	}
	
	@EventHandler
	public void onCraftItem(final CraftItemEvent event) {
		CraftItemHandler.onCraftItem(event);
	}
	
	@EventHandler
	public void onChunkUnload(final ChunkUnloadEvent event) {
		ChunkUnloadHandler.onChunkUnload(event);
	}
	
	/**
	 * Keeps MBedwars.registeredPlugins free of plugins that are being disabled.
	 */
	@EventHandler
	public void onPluginDisable(final PluginDisableEvent event) {
		AddonDisableHandler.onPluginDisable(event);
	}
	
	@EventHandler
	public void onProjectileHit(final ProjectileHitEvent event) {
		ProjectileHitHandler.onProjectileHit(event);
	}
	
	@EventHandler
	public void onEntityDeath(final EntityDeathEvent event) {
		EntityDeathHandler.onEntityDeath(event);
	}
	
	@EventHandler
	public void onWorldUnload(final WorldUnloadEvent event) {
		WorldUnloadHandler.onWorldUnload(event);
	}
	
	@EventHandler
	public void onBlockSpread(final BlockSpreadEvent event) {
		BlockSpreadHandler.onBlockSpread(event);
	}

}
