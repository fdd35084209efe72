/*
 * Game-wide services, reached through GameAPI.get() or BedwarsAPI.getGameAPI(), both of which ask
 * BedwarsAPILayer.INSTANCE on every call. They cover arenas and their lookup, lobby and spectator
 * hotbar items, drop types, shop and upgrade-shop layouts, special items, scoreboards, companions
 * and cloning. Extensible parts come as register/unregister pairs that return a boolean, and their
 * handlers or layouts are then found by a string id or name. Lookups marked @Nullable return null
 * for an unknown key.
 */
package de.ralvoria.bedwars.api;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaBuilder;
import de.ralvoria.bedwars.api.arena.ArenaCloningManager;
import de.ralvoria.bedwars.api.arena.PlayerDamageInfo;
import de.ralvoria.bedwars.api.arena.RejoinPlayerIssue;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.lobby.LobbyItem;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandler;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardHandler;
import de.ralvoria.bedwars.api.game.shop.BuyGroup;
import de.ralvoria.bedwars.api.game.shop.ShopItem;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.api.game.spawner.CustomDropTypeHandler;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItem;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandler;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeShopOpenCause;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandler;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.time.Instant;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public interface GameAPI {

	/**
	 * Nothing is cached here: the lookup goes through BedwarsAPILayer.INSTANCE each time, just as
	 * BedwarsAPI.getGameAPI() does.
	 */
	static GameAPI get(){
		return BedwarsAPILayer.INSTANCE.getGameAPI();
	}

	ArenaBuilder createArena();

	/**
	 * BedwarsAPI.getArenas copies this collection into a new ArrayList, so use that when you need
	 * a list of your own.
	 */
	Collection<Arena> getArenas();

	Arena getArenaByName(String name);

	Arena getArenaByExactName(String name);

	Arena getArenaByPlayer(Player player);

	Arena getArenaBySpectator(Player p);

	Collection<Arena> getArenaByLocation(Location location);

	boolean isArenaNameValid(String name);

	Collection<? extends LobbyItem> getLobbyItems();

	@Nullable Collection<? extends LobbyItem> getLobbyItems(int slot);

	Collection<LobbyItemHandler> getLobbyItemHandlers();

	@Nullable LobbyItemHandler getLobbyItemHandler(String id);

	boolean registerLobbyItemHandler(LobbyItemHandler handler);

	boolean unregisterLobbyItemHandler(LobbyItemHandler handler);

	boolean forceLobbyHotbarRefresh(Player player);

	Collection<DropType> getDropTypes();

	boolean registerCustomSpawnerHandler(CustomDropTypeHandler handler);

	boolean unregisterCustomSpawnerHandler(CustomDropTypeHandler handler);

	Collection<CustomDropTypeHandler> getCustomSpawnerHandlers();

	/**
	 * Maps a dropped stack back to its drop type; null when it matches none.
	 */
	@Nullable DropType getDropTypeByDrop(ItemStack is);

	@Nullable DropType getDropTypeById(String id);

	Collection<Player> getSpectatingPlayers();

	Collection<Spectator> getSpectators();

	boolean isSpectator(Player p);

	@Nullable Spectator getSpectatorByPlayer(Player p);

	Collection<SpectatorItemHandler> getSpectatorItemHandlers();

	@Nullable SpectatorItemHandler getSpectatorItemHandler(String id);

	@Nullable SpectatorItem getSpectatorItem(int slot);

	boolean registerSpectatorItemHandler(SpectatorItemHandler handler);

	boolean unregisterSpectatorItemHandler(SpectatorItemHandler handler);

	Collection<ShopPage> getShopPages();

	Collection<ShopItem> getShopItems();

	@Nullable ShopItem getShopItemById(String id);

	Collection<BuyGroup> getBuyGroups();

	@Nullable BuyGroup getBuyGroup(String name);

	Collection<ShopLayout> getShopLayouts();

	@Nullable ShopLayout getShopLayout(String layoutName);

	boolean registerShopLayout(ShopLayout layout);

	boolean unregisterShopLayout(ShopLayout layout);

	ShopLayout getDefaultShopLayout();

	Collection<UpgradeShopLayout> getUpgradeShopLayouts();

	@Nullable UpgradeShopLayout getUpgradeShopLayout(String layoutName);

	boolean registerUpgradeShopLayout(UpgradeShopLayout layout);

	boolean unregisterUpgradeShopLayout(UpgradeShopLayout layout);

	UpgradeShopLayout getDefaultUpgradeShopLayout();

	void openAchievementsGUI(Player player);

	void openShop(Player player, ShopLayout shop, ShopOpenCause cause, @Nullable ShopPage page);

	Collection<SpecialItem> getSpecialItems();

	@Nullable SpecialItem getSpecialItem(String id);

	@Nullable SpecialItem getSpecialItem(ItemStack itemStack);

	/**
	 * This overload builds the item from an id, its plug-in, a name and a stack and returns it, or
	 * null; the other overload registers a ready SpecialItem and only reports a boolean.
	 */
	@Nullable SpecialItem registerSpecialItem(String id, Plugin plugin, String name, ItemStack is);

	boolean registerSpecialItem(SpecialItem specialItem);

	boolean unregisterSpecialItem(SpecialItem specialItem);

	void useSpecialItem(SpecialItem specialItem, Player player, Arena arena, ItemStack is);

	Collection<UpgradeTriggerHandler> getUpgradeTriggerHandlers();

	@Nullable UpgradeTriggerHandler getUpgradeTriggerHandler(String id);

	Collection<Upgrade> getUpgrades();

	boolean registerUpgradeTriggerHandler(UpgradeTriggerHandler triggerHandler);

	boolean unregisterUpgradeTriggerHandler(UpgradeTriggerHandler triggerHandler);

	boolean isPlayerBlockMarkingSupported();

	boolean openUpgradeShop(Player player);

	/**
	 * The one-argument form names only the player; this one states the arena, team and cause
	 * explicitly.
	 */
	boolean openUpgradeShop(Player player, Arena a, Team t, UpgradeShopOpenCause cause);

	ScoreboardHandler getDefaultScoreboardHandler();

	ScoreboardHandler getScoreboardHandler();

	/**
	 * Replaces the current handler; passing getDefaultScoreboardHandler() puts the default back.
	 */
	void setScoreboardHandler(ScoreboardHandler handler);

	/**
	 * Answers through the optional callback instead of a return value; the callback gets an
	 * Optional that may hold a RejoinPlayerIssue.
	 */
	void rejoinPlayer(Player player, @Nullable Consumer<Optional<RejoinPlayerIssue>> callback);

	void sendToHub(Player p, boolean optional);

	@Nullable UUID getCompanionOwner(Entity entity);

	void setCompanionOwner(Entity entity, @Nullable UUID playerUuid);

	ArenaCloningManager getCloningManager();

	void drawBorder(XYZ min, XYZ max, Player player);

	@Nullable PlayerDamageInfo getLastPlayerCausedDamage(Player p);

	@Nullable Instant getLastTeleporterSpecialItemUse(Player p);

	/**
	 * Narrows a slot to at most one item for this player and arena, or null, whereas
	 * getLobbyItems(int) returns a collection for the slot.
	 */
	@Nullable LobbyItem getVisibleLobbyItem(int slot, Player player, Arena arena);
}
