/*
 * Implements the public game API as a thin facade. Most methods check their arguments with
 * Validate.notNull, then read or change shared static state in ServiceRegistry (arenas,
 * spectators, scoreboards, rejoin, teleport, player metadata) and Registries (lobby items, drop
 * types, shop and upgrade layouts, special items, upgrade triggers). Internal Arena2 objects
 * become API views through getApi, and API arenas are unwrapped with getNative before reaching
 * internal openers. Registering always follows the same steps: check the id, store a RegistryEntry
 * with the owning plugin, the object and a cleanup Runnable that calls the matching unregister
 * method, bind the object to items already loaded, and give the same Runnable to ConfigUtil for
 * that plugin. Unregistering removes that Runnable and then the key, but only when the stored
 * entry holds the given object.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaBuilder;
import de.ralvoria.bedwars.api.arena.ArenaCloningManager;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.PlayerDamageInfo;
import de.ralvoria.bedwars.api.arena.RejoinPlayerCause;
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
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutType;
import de.ralvoria.bedwars.api.game.spawner.CustomDropTypeHandler;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.api.game.spectator.Spectator;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItem;
import de.ralvoria.bedwars.api.game.spectator.SpectatorItemHandler;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeShopOpenCause;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandler;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayout;
import de.ralvoria.bedwars.api.game.upgrade.layout.UpgradeShopLayoutType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * The only instance state is the scoreboard reset task. Everything else is held in static
 * registries, so any two instances of this class see the same data.
 */
public class GameApiImpl implements GameAPI {

	/**
	 * Cleanup task tied to the plugin of the current non-default scoreboard handler. It is kept so
	 * setScoreboardHandler can remove exactly this Runnable from that plugin's cleanup list when
	 * the handler changes again.
	 */
	private Runnable scoreboardResetTask;

	@Override
	public ArenaBuilder createArena(){
		// Each call returns a fresh builder; nothing is stored at this point.
		return new ArenaBuilderImpl();
	}

	@Override
	public Collection<Arena> getArenas(){
		// Builds a new list on every call from all arenas the manager knows, each mapped to its
		// API view; editing this list does not change the manager.
		return ServiceRegistry.arenaManager.getAll().stream()
				.map(Arena2::getApi)
				.collect(Collectors.toList());
	}

	@Override
	public Arena getArenaByName(String name){
		Validate.notNull(name, "name");

		// The lookup itself is left to getLocalArenaByName; a null result there becomes null here
		// instead of an exception.
		final Arena2 arena = ServiceRegistry.arenaManager.getLocalArenaByName(name);

		return arena != null ? arena.getApi() : null;
	}

	@Override
	public Arena getArenaByExactName(String name){
		Validate.notNull(name, "name");

		// Case-sensitive linear scan with String.equals. The first match wins and null means no
		// match, so "Castle" does not find an arena named "castle".
		for(Arena2 arena2 : ServiceRegistry.arenaManager.getAll()){
			if(arena2.getName().equals(name))
				return arena2.getApi();
		}

		return null;
	}

	@Override
	public Arena getArenaByPlayer(Player player){
		Validate.notNull(player, "player");

		// Finds only players held by the arena manager; a player who is only spectating is handled
		// by getArenaBySpectator instead.
		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		return arena != null ? arena.getApi() : null;
	}

	@Override
	public Arena getArenaBySpectator(Player p){
		Validate.notNull(p, "player");

		// Uses the SpectatorManager session rather than the arena manager, so the arena comes from
		// the spectator record.
		final PlayerSession session = SpectatorManager.getSpectator(p);

		return session != null ? session.getArena() : null;
	}

	@Override
	public Collection<Arena> getArenaByLocation(Location location){
		Validate.notNull(location, "location");

		// Every arena is tested, so overlapping arenas all appear in the result; a location inside
		// no arena gives an empty list, not null.
		return ServiceRegistry.arenaManager.getAll().stream()
				.filter(arena -> arena.isInside(location))
				.map(Arena2::getApi)
				.collect(Collectors.toList());
	}

	@Override
	public boolean isArenaNameValid(String name){
		Validate.notNull(name, "name");

		return Arena2.isNameValid(name);
	}

	@Override
	public Collection<LobbyItemImpl> getLobbyItems(){
		// An empty registry returns the shared immutable empty list, while otherwise a new mutable
		// list is filled, so callers should not count on the result being writable.
		if(Registries.lobbyItems.size() == 0)
			return Collections.emptyList();

		final ArrayList<LobbyItemImpl> arr = new ArrayList<>();

		// Each registry value is the collection of items for one slot, and these are flattened in
		// registry order; slots holding [A, B] and [C] yield [A, B, C].
		Registries.lobbyItems.getValues().forEach(arr::addAll);

		return arr;
	}

	@Override
	@Nullable
	public Collection<LobbyItemImpl> getLobbyItems(int slot){
		final Optional<Collection<LobbyItemImpl>> optional = Registries.lobbyItems.find(slot);

		// An unknown slot gives null rather than an empty collection; a known slot gives a
		// read-only view of the stored collection.
		return optional.isPresent() ? Collections.unmodifiableCollection(optional.get()) : null;
	}

	/**
	 * Returns the item a given player should see in a lobby slot: the first item in the slot that
	 * has no handler or whose handler reports it visible for this player and arena. An item whose
	 * named handler has not been registered yet has no handler and so counts as visible. For
	 * example, slot 4 holding [A hidden by its handler, B without handler] returns B; if both were
	 * hidden the result is null.
	 */
	@Nullable
	public LobbyItemImpl findLobbyItem(int slot, Player player, Arena arena){
		Validate.notNull(player, "player");
		Validate.notNull(arena, "arena");

		final Optional<Collection<LobbyItemImpl>> optional = Registries.lobbyItems.find(slot);

		if(!optional.isPresent())
			return null;

		for(LobbyItemImpl item : optional.get()){
			if(item.getHandler() != null && !item.getHandler().isVisible(player, arena, item))
				continue;

			return item;
		}

		return null;
	}

	@Override
	public Collection<LobbyItemHandler> getLobbyItemHandlers(){
		// Unwraps each RegistryEntry to the handler itself; the list is rebuilt on every call.
		return Registries.lobbyItemHandlers.getValues().stream()
				.map(Registries.RegistryEntry::get)
				.collect(Collectors.toList());
	}

	@Override
	@Nullable
	public LobbyItemHandler getLobbyItemHandler(String id){
		Validate.notNull(id, "id");

		final Optional<Registries.RegistryEntry<LobbyItemHandler>> optional = Registries.lobbyItemHandlers.find(id);

		// Unknown ids give null; the stored entry is unwrapped to the handler.
		return optional.isPresent() ? optional.get().get() : null;
	}

	@Override
	public boolean registerLobbyItemHandler(LobbyItemHandler handler){
		Validate.notNull(handler, "handler");

		// The duplicate check runs before the character check, so an id already in use returns
		// false even if it holds illegal characters. Allowed characters are letters, digits, @, _,
		// - and :, and because the pattern uses *, an empty id also passes.
		if(Registries.lobbyItemHandlers.containsKey(handler.getId()))
			return false;

		// check for bad chars
		if(!handler.getId().matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
			throw new IllegalStateException("Id contains illegal characters");

		// store
		final Runnable runnable = () -> unregisterLobbyItemHandler(handler);

		// Plugin, handler and cleanup are stored together, so unregister can later find the exact
		// Runnable to take back out of ConfigUtil.
		Registries.lobbyItemHandlers.store(handler.getId(), new Registries.RegistryEntry<>(handler.getPlugin(), handler, runnable));

		// add handler to existing items
		for(Collection<LobbyItemImpl> l : Registries.lobbyItems.getValues()){
			for(LobbyItemImpl item : l){
				if(item.getHandler() == null && item.getHandlerId() != null && item.getHandlerId().equalsIgnoreCase(handler.getId()))
					item.setHandler(handler);
			}
		}

		// Add last
		ConfigUtil.addPluginRunnable(handler.getPlugin(), runnable);

		return true;
	}

	@Override
	public boolean unregisterLobbyItemHandler(LobbyItemHandler handler){
		Validate.notNull(handler, "handler");

		final Optional<Registries.RegistryEntry<LobbyItemHandler>> optional = Registries.lobbyItemHandlers.find(handler.getId());

		// Identity is tested with equals; a different handler that only shares the id leaves the
		// registration untouched and returns false.
		if(optional.isPresent() && optional.get().get().equals(handler)){
			// Remove runnable
			ConfigUtil.removePluginRunnable(handler.getPlugin(), optional.get().getCleanup());

			// remove from registry
			Registries.lobbyItemHandlers.removeKey(handler.getId());
			return true;
		}

		return false;
	}

	@Override
	public boolean forceLobbyHotbarRefresh(Player player){
		Validate.notNull(player, "player");

		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		// The hotbar is refreshed only for players whose arena is in LOBBY status; otherwise the
		// method returns false and changes nothing.
		if(arena != null && arena.getStatus() == ArenaStatus.LOBBY)
			return arena.getHotbarHandler().refreshHotbar(player);
		else
			return false;
	}

	@Override
	public Collection<DropType> getDropTypes(){
		// Read-only view over the registry values, so later registry changes show through it.
		return Collections.unmodifiableCollection(Registries.dropTypes.getValues());
	}

	@Override
	public boolean registerCustomSpawnerHandler(CustomDropTypeHandler handler){
		Validate.notNull(handler, "handler");

		// Same order as the lobby handler path: an id already in use returns false before the
		// character pattern is checked.
		if(Registries.dropTypeHandlers.containsKey(handler.getId()))
			return false;

		// check for bad chars
		if(!handler.getId().matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
			throw new IllegalStateException("Id contains illegal characters");

		// store
		final Runnable runnable = () -> unregisterCustomSpawnerHandler(handler);

		Registries.dropTypeHandlers.store(handler.getId(), new Registries.RegistryEntry<>(handler.getPlugin(), handler, runnable));

		// add handler to existing drop types
		for(DropType itemGroup : Registries.dropTypes.getValues()){
			// Only drop types that name this handler id, ignoring case, and have no handler yet
			// are bound.
			if(itemGroup.getCustomHandler() == null && itemGroup.getCustomHandlerId() != null && itemGroup.getCustomHandlerId().equalsIgnoreCase(handler.getId()))
				itemGroup.setCustomHandler(handler);
		}

		// Add last
		ConfigUtil.addPluginRunnable(handler.getPlugin(), runnable);

		return true;
	}

	@Override
	public boolean unregisterCustomSpawnerHandler(CustomDropTypeHandler handler){
		Validate.notNull(handler, "handler");

		final Optional<Registries.RegistryEntry<CustomDropTypeHandler>> optional = Registries.dropTypeHandlers.find(handler.getId());

		// As in the lobby handler path, the stored handler is compared with equals.
		if(optional.isPresent() && optional.get().get().equals(handler)){
			// Remove runnable
			ConfigUtil.removePluginRunnable(handler.getPlugin(), optional.get().getCleanup());

			// remove from registry
			Registries.dropTypeHandlers.removeKey(handler.getId());
			return true;
		}

		return false;
	}

	@Override
	public Collection<CustomDropTypeHandler> getCustomSpawnerHandlers(){
		return Registries.dropTypeHandlers.getValues().stream()
				.map(Registries.RegistryEntry::get)
				.collect(Collectors.toList());
	}

	@Override
	@Nullable
	public DropType getDropTypeByDrop(ItemStack is){
		Validate.notNull(is, "is");

		// Spawner2.findByDropItem resolves the stack; null means no drop type matched it.
		return Spawner2.findByDropItem(is);
	}

	@Override
	@Nullable
	public DropType getDropTypeById(String id){
		Validate.notNull(id, "id");

		// Exact key lookup in the drop type registry; unknown ids give null.
		return Registries.dropTypes.find(id).orElse(null);
	}

	@Override
	public Collection<Player> getSpectatingPlayers(){
		// Read-only wrapper around the SpectatorManager collection.
		return Collections.unmodifiableCollection(SpectatorManager.getSpectatingPlayers());
	}

	@Override
	public Collection<Spectator> getSpectators(){
		return Collections.unmodifiableCollection(SpectatorManager.getAll());
	}

	@Override
	public boolean isSpectator(Player p){
		Validate.notNull(p, "player");

		return SpectatorManager.isSpectating(p);
	}

	@Override
	@Nullable
	public Spectator getSpectatorByPlayer(Player p){
		Validate.notNull(p, "player");

		return SpectatorManager.getSpectator(p);
	}

	@Override
	public Collection<SpectatorItemHandler> getSpectatorItemHandlers(){
		return Registries.spectatorItemHandlers.getValues().stream()
				.map(Registries.RegistryEntry::get)
				.collect(Collectors.toList());
	}

	@Override
	@Nullable
	public SpectatorItemHandler getSpectatorItemHandler(String id){
		Validate.notNull(id, "id");

		final Optional<Registries.RegistryEntry<SpectatorItemHandler>> optional = Registries.spectatorItemHandlers.find(id);

		return optional.isPresent() ? optional.get().get() : null;
	}

	@Override
	@Nullable
	public SpectatorItem getSpectatorItem(int slot){
		// Spectator items are keyed by slot number; an empty slot gives null.
		return Registries.spectatorItems.find(slot).orElse(null);
	}

	@Override
	public boolean registerSpectatorItemHandler(SpectatorItemHandler handler){
		Validate.notNull(handler, "handler");

		// The duplicate check comes before the character check, as for lobby handlers.
		if(Registries.spectatorItemHandlers.containsKey(handler.getId()))
			return false;

		// check for bad chars
		if(!handler.getId().matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
			throw new IllegalStateException("Id contains illegal characters");

		// store
		final Runnable runnable = () -> unregisterSpectatorItemHandler(handler);

		Registries.spectatorItemHandlers.store(handler.getId(), new Registries.RegistryEntry<>(handler.getPlugin(), handler, runnable));

		// add handler to existing items
		for(SpectatorItem item : Registries.spectatorItems.getValues()){
			// Binds only items that have no handler and whose handler id matches ignoring case.
			if(item.getHandler() == null && item.getHandlerId() != null && item.getHandlerId().equalsIgnoreCase(handler.getId()))
				item.setHandler(handler);
		}

		// Add last
		ConfigUtil.addPluginRunnable(handler.getPlugin(), runnable);
		return true;
	}

	@Override
	public boolean unregisterSpectatorItemHandler(SpectatorItemHandler handler){
		Validate.notNull(handler, "handler");

		final Optional<Registries.RegistryEntry<SpectatorItemHandler>> optional = Registries.spectatorItemHandlers.find(handler.getId());

		// Unlike the lobby and drop type paths, this compares references with ==, so only the very
		// instance that was registered can unregister itself.
		if(optional.isPresent() && optional.get().get() == handler){
			// Remove runnable
			ConfigUtil.removePluginRunnable(handler.getPlugin(), optional.get().getCleanup());

			// remove from registry
			Registries.spectatorItemHandlers.removeKey(handler.getId());
			return true;
		}

		return false;
	}

	@Override
	public Collection<ShopPage> getShopPages(){
		return Collections.unmodifiableCollection(Registries.shopPages.getValues());
	}

	@Override
	public Collection<ShopItem> getShopItems(){
		return Collections.unmodifiableCollection(Registries.shopItems.getValues());
	}

	@Override
	@Nullable
	public ShopItem getShopItemById(String id){
		Validate.notNull(id, "id");

		return Registries.shopItems.find(id).orElse(null);
	}

	@Override
	public Collection<BuyGroup> getBuyGroups(){
		return Collections.unmodifiableCollection(Registries.buyGroups.getValues());
	}

	@Override
	@Nullable
	public BuyGroup getBuyGroup(String name){
		Validate.notNull(name, "name");

		return Registries.buyGroups.find(name).orElse(null);
	}

	@Override
	public Collection<ShopLayout> getShopLayouts(){
		// Unwraps each entry to its layout; a new list is built on every call.
		return Registries.shopLayouts.getValues().stream()
				.map(Registries.RegistryEntry::get)
				.collect(Collectors.toList());
	}

	@Override
	@Nullable
	public ShopLayout getShopLayout(String layoutName){
		Validate.notNull(layoutName, "layoutName");

		final Optional<Registries.RegistryEntry<ShopLayout>> optional = Registries.shopLayouts.find(layoutName);

		return optional.isPresent() ? optional.get().get() : null;
	}

	@Override
	public boolean registerShopLayout(ShopLayout layout){
		// Layout, type, name, plugin and handler must all be non-null; a null in any of them
		// throws before the registry changes.
		Validate.notNull(layout, "layout");
		Validate.notNull(layout.getType(), "type of ShopLayout");
		Validate.notNull(layout.getName(), "name of ShopLayout");
		Validate.notNull(layout.getPlugin(), "plugin of ShopLayout");
		Validate.notNull(layout.getHandler(), "handler of ShopLayout");

		// check for bad chars
		if(!layout.getName().matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
			throw new IllegalStateException("Name contains illegal characters");

		// Already registered?
		if(Registries.shopLayouts.containsKey(layout.getName()))
			return false;

		// Register
		final Runnable runnable = () -> unregisterShopLayout(layout);

		// The name was matched against the pattern before the duplicate check, so an illegal name
		// throws even when that name is taken, while a taken legal name returns false without
		// storing anything.
		Registries.shopLayouts.store(layout.getName(), new Registries.RegistryEntry<>(layout.getPlugin(), layout, runnable));

		// Add last
		ConfigUtil.addPluginRunnable(layout.getPlugin(), runnable);

		// Init
		if(layout.getPlugin() != MBedwars.instance)
			ShopLayoutConfig.initShopLayout(layout);

		// Before returning, a layout whose plugin is not MBedwars.instance has been passed to
		// ShopLayoutConfig.initShopLayout; layouts owned by MBedwars.instance are stored without
		// that step.
		return true;
	}

	@Override
	public boolean unregisterShopLayout(ShopLayout layout){
		Validate.notNull(layout, "layout");

		final Registries.RegistryEntry<ShopLayout> entry = Registries.shopLayouts.find(layout.getName()).orElse(null);

		// Reference comparison, so only the registered instance is removed; an equal-named other
		// layout leaves the entry in place.
		if(entry != null && layout == entry.get()){
			// remove runnable
			ConfigUtil.removePluginRunnable(layout.getPlugin(), entry.getCleanup());

			// remove from registry
			Registries.shopLayouts.removeKey(layout.getName());

			return true;
		}

		return false;
	}

	@Override
	public ShopLayout getDefaultShopLayout(){
		// ShopConfig.layoutName picks the default layout; when nothing is registered under that
		// name, the layout of ShopLayoutType.NORMAL is returned instead.
		final Optional<Registries.RegistryEntry<ShopLayout>> optional = Registries.shopLayouts.find(ShopConfig.layoutName);

		return optional.isPresent() ? optional.get().get() : ShopLayoutType.NORMAL.getLayout();
	}

	@Override
	public Collection<UpgradeShopLayout> getUpgradeShopLayouts(){
		return Registries.upgradeLayouts.getValues().stream()
				.map(Registries.RegistryEntry::get)
				.collect(Collectors.toList());
	}

	@Override
	@Nullable
	public UpgradeShopLayout getUpgradeShopLayout(String layoutName){
		Validate.notNull(layoutName, "layoutName");

		final Optional<Registries.RegistryEntry<UpgradeShopLayout>> optional = Registries.upgradeLayouts.find(layoutName);

		return optional.isPresent() ? optional.get().get() : null;
	}

	@Override
	public boolean registerUpgradeShopLayout(UpgradeShopLayout layout){
		Validate.notNull(layout, "layout");
		// Same checks as registerShopLayout: every listed value must be non-null before the
		// registry is touched.
		Validate.notNull(layout.getType(), "type of UpgradeShopLayout");
		Validate.notNull(layout.getName(), "name of UpgradeShopLayout");
		Validate.notNull(layout.getPlugin(), "plugin of UpgradeShopLayout");
		Validate.notNull(layout.getHandler(), "handler of UpgradeShopLayout");

		// check for bad chars
		if(!layout.getName().matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
			throw new IllegalStateException("Name contains illegal characters");

		// Already registered?
		if(Registries.upgradeLayouts.containsKey(layout.getName()))
			return false;

		// Register
		final Runnable runnable = () -> unregisterUpgradeShopLayout(layout);

		// As with shop layouts, the pattern check precedes the duplicate check, so an illegal name
		// throws even if it is taken.
		Registries.upgradeLayouts.store(layout.getName(), new Registries.RegistryEntry<>(layout.getPlugin(), layout, runnable));

		// Add last
		ConfigUtil.addPluginRunnable(layout.getPlugin(), runnable);

		// Init
		if(layout.getPlugin() != MBedwars.instance)
			ShopLayoutConfig.initUpgradeShopLayout(layout);

		// Upgrade layouts whose plugin is not MBedwars.instance were passed to
		// ShopLayoutConfig.initUpgradeShopLayout before this point.
		return true;
	}

	@Override
	public boolean unregisterUpgradeShopLayout(UpgradeShopLayout layout){
		Validate.notNull(layout, "layout");

		final Registries.RegistryEntry<UpgradeShopLayout> entry = Registries.upgradeLayouts.find(layout.getName()).orElse(null);

		// Only the same instance that is stored under the name can be removed.
		if(entry != null && layout == entry.get()){
			// Remove runnable
			ConfigUtil.removePluginRunnable(layout.getPlugin(), entry.getCleanup());

			// Remove from registry
			Registries.upgradeLayouts.removeKey(layout.getName());

			return true;
		}

		return false;
	}

	@Override
	public UpgradeShopLayout getDefaultUpgradeShopLayout(){
		// The layout-name of upgrade-shop.yml, which the upgrade shop opens with; falls back to
		// NORMALV2 when nothing matches.
		final Optional<Registries.RegistryEntry<UpgradeShopLayout>> optional = Registries.upgradeLayouts.find(ChatColors.layoutName);

		return optional.isPresent() ? optional.get().get() : UpgradeShopLayoutType.NORMALV2.getLayout();
	}

	@Override
	public void openAchievementsGUI(Player player){
		// The open sound plays before the achievements menu is opened.
		SoundEffects.LOBBY_ACHIEVEMENTS_OPEN.play(player);

		AchievementsCommand.openAchievements(player);
	}

	@Override
	public void openShop(Player player, ShopLayout shop, ShopOpenCause cause, @Nullable ShopPage page){
		Validate.notNull(player, "player");
		Validate.notNull(shop, "layout");
		Validate.notNull(cause, "cause");

		// The API page is cast to the internal ShopPage2, so a page given here must be that type;
		// a null page passes through the cast unchanged.
		ShopOpener.openShop(player, shop, (ShopPage2) page, cause);
	}

	@Override
	public Collection<SpecialItem> getSpecialItems(){
		// Unwraps each entry to its special item; a new list is built on every call.
		return Registries.specialItems.getValues().stream()
				.map(Registries.RegistryEntry::get)
				.collect(Collectors.toList());
	}

	@Override
	@Nullable
	public SpecialItem getSpecialItem(String id){
		Validate.notNull(id, "id");

		final Optional<Registries.RegistryEntry<SpecialItem>> optional = Registries.specialItems.find(id);

		return optional.isPresent() ? optional.get().get() : null;
	}

	@Override
	@Nullable
	public SpecialItem getSpecialItem(ItemStack itemStack){
		Validate.notNull(itemStack, "itemStack");

		// A stack without meta cannot carry the special item tag, so it gives null at once.
		final ItemMeta meta = itemStack.getItemMeta();

		if(meta == null)
			return null;

		// Only stacks tagged SPECIAL_ITEM go on. The id is then read from the stack's "id"
		// metadata through the NMS layer and looked up, so a tagged stack whose id is no longer
		// registered also yields null.
		final ItemTags itemTag = ItemTags.fromMeta(meta);

		if(itemTag == null || itemTag != ItemTags.SPECIAL_ITEM)
			return null;

		final String id = (String) ServerVersion.getNms().getMetaData(meta, "id").getValue();

		final Optional<Registries.RegistryEntry<SpecialItem>> optional = Registries.specialItems.find(id);

		if(!optional.isPresent())
			return null;

		return optional.get().get();
	}

	@Override
	@Nullable
	public SpecialItem registerSpecialItem(String id, Plugin plugin, String name, ItemStack is){
		Validate.notNull(id, "id");
		Validate.notNull(plugin, "plugin");
		Validate.notNull(name, "name");
		Validate.notNull(is, "item");

		// The stack is copied with ItemStack.clone, so later edits to the caller's stack do not
		// change the registered item.
		final SpecialItemImpl item = new SpecialItemImpl(id, plugin, name, is.clone());

		// Returns the new item only when registration succeeds; when the id is taken, null is
		// returned and the created item is dropped.
		return registerSpecialItem(item) ? item : null;
	}

	@Override
	public boolean registerSpecialItem(SpecialItem specialItem){
		Validate.notNull(specialItem, "specialItem");
		Validate.notNull(specialItem.getId(), "id of SpecialItem");
		Validate.notNull(specialItem.getPlugin(), "plugin of SpecialItem");
		Validate.notNull(specialItem.getName(), "name of SpecialItem");
		Validate.notNull(specialItem.getItemStack(), "item of SpecialItem");
		Validate.notNull(specialItem.getHandler(), "handler of SpecialItem");

		// check for bad chars
		if(!specialItem.getId().matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
			throw new IllegalStateException("Id contains illegal characters");

		// Already registered?
		if(Registries.specialItems.containsKey(specialItem.getId()))
			return false;

		// Register
		final Runnable runnable = () -> unregisterSpecialItem(specialItem);

		// The pattern check came before the duplicate check, so an illegal id throws even when
		// taken, and a taken legal id returns false.
		Registries.specialItems.store(specialItem.getId(), new Registries.RegistryEntry<>(specialItem.getPlugin(), specialItem, runnable));

		// Add last
		ConfigUtil.addPluginRunnable(specialItem.getPlugin(), runnable);

		return true;
	}

	@Override
	public boolean unregisterSpecialItem(SpecialItem specialItem){
		Validate.notNull(specialItem, "specialItem");
		Validate.notNull(specialItem.getId(), "id of specialItem");

		final Registries.RegistryEntry<SpecialItem> entry = Registries.specialItems.find(specialItem.getId()).orElse(null);

		// Reference comparison, so only the registered instance can be removed.
		if(entry != null && specialItem == entry.get()){
			// Remove runnable
			ConfigUtil.removePluginRunnable(specialItem.getPlugin(), entry.getCleanup());

			// Remove from registry
			Registries.specialItems.removeKey(specialItem.getId());

			return true;
		}

		return false;
	}

	@Override
	public void useSpecialItem(SpecialItem specialItem, Player player, Arena arena, ItemStack is){
		Validate.notNull(specialItem, "item");
		Validate.notNull(player, "player");
		Validate.notNull(arena, "arena");
		Validate.notNull(is, "is");
		// Validate.isTrue throws when the item is not registered, so an unregistered item never
		// reaches the use handler.
		Validate.isTrue(specialItem.isRegistered(), "The special item is not registered");

		// The block the player targets and the face closest to the player are found here; with no
		// target block both stay null and the use goes on without them.
		final Block block = BukkitLookup.getTargetBlock(player);
		final Pair face = block != null ? BukkitLookup.getClosestBlockFace(player, block) : null;

		// The Pair's key holds the BlockFace, and the API arena is unwrapped with getNative before
		// the internal handler is called.
		SpecialItemUseHandler2.useSpecialItem(specialItem, player, (Arena2) arena.getNative(), block, face != null ? (BlockFace) face.getKey() : null, is, false);
	}

	@Override
	public Collection<UpgradeTriggerHandler> getUpgradeTriggerHandlers(){
		// Unwraps each entry to its trigger handler; the list is rebuilt on every call.
		return Registries.upgradeTriggers.getValues().stream()
				.map(Registries.RegistryEntry::get)
				.collect(Collectors.toList());
	}

	@Override
	@Nullable
	public UpgradeTriggerHandler getUpgradeTriggerHandler(String id){
		Validate.notNull(id, "id");

		final Optional<Registries.RegistryEntry<UpgradeTriggerHandler>> optional = Registries.upgradeTriggers.find(id);

		return optional.isPresent() ? optional.get().get() : null;
	}

	@Override
	public Collection<Upgrade> getUpgrades(){
		return Collections.unmodifiableCollection(Registries.upgrades.getValues());
	}

	@Override
	public boolean registerUpgradeTriggerHandler(UpgradeTriggerHandler triggerHandler){
		Validate.notNull(triggerHandler, "UpgradeTriggerHandler");
		Validate.notNull(triggerHandler.getId(), "id of UpgradeTriggerHandler");
		Validate.notNull(triggerHandler.getPlugin(), "plugin of UpgradeTriggerHandler");
		Validate.notNull(triggerHandler.getType(), "type of UpgradeTriggerHandler");

		// The id is lowercased before it is checked and stored, so "Heal" and "heal" share one key
		// and the second registration returns false.
		final String id = triggerHandler.getId().toLowerCase();

		// check for bad chars
		if(!id.matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
			throw new IllegalStateException("Id contains illegal characters");

		// Already registered?
		if(Registries.upgradeTriggers.containsKey(id))
			return false;

		// Register
		final Runnable runnable = () -> unregisterUpgradeTriggerHandler(triggerHandler);

		Registries.upgradeTriggers.store(id, new Registries.RegistryEntry<>(triggerHandler.getPlugin(), triggerHandler, runnable));

		// Add last
		ConfigUtil.addPluginRunnable(triggerHandler.getPlugin(), runnable);

		// Add handler to existing ones
		for(Upgrade upgrade : Registries.upgrades.getValues()){
			// Every level of every upgrade whose trigger handler id matches ignoring case gets
			// this handler, replacing any it had; the other register paths only fill empty
			// handlers.
			for(UpgradeLevel level : upgrade.getLevels()){
				if(!level.getTriggerHandlerId().equalsIgnoreCase(id))
					continue;

				level.setTriggerHandler(triggerHandler);
			}
		}

		return true;
	}

	@Override
	public boolean unregisterUpgradeTriggerHandler(UpgradeTriggerHandler triggerHandler){
		Validate.notNull(triggerHandler, "handler");
		Validate.notNull(triggerHandler.getId(), "The handler id");

		final Optional<Registries.RegistryEntry<UpgradeTriggerHandler>> optional = Registries.upgradeTriggers.find(triggerHandler.getId());

		// Returns false without changes when the id is unknown or maps to another instance.
		if(!optional.isPresent() || optional.get().get() != triggerHandler)
			return false;

		// Remove runnable
		ConfigUtil.removePluginRunnable(triggerHandler.getPlugin(), optional.get().getCleanup());

		// Remove from registry
		Registries.upgradeTriggers.removeKey(triggerHandler.getId());

		// Remove from existing ones
		for(Upgrade upgrade : Registries.upgrades.getValues()){
			for(UpgradeLevel level : upgrade.getLevels()){
				if(!level.getTriggerHandlerId().equalsIgnoreCase(triggerHandler.getId()))
					continue;

				level.setTriggerHandlerId(triggerHandler.getId());
			}
		}

		return true;
	}

	@Override
	public boolean isPlayerBlockMarkingSupported(){
		// True if destroyblock_builtbyplayers is set, or if both explosion_canbreakblocks and
		// explosion_canbreakblocks_breakby_player are set; with only explosion_canbreakblocks on,
		// the result is false.
		return (Config2.destroyblock_builtbyplayers
				|| (Config2.explosion_canbreakblocks && Config2.explosion_canbreakblocks_breakby_player));
	}

	@Override
	public boolean openUpgradeShop(Player player){
		Validate.notNull(player, "player");

		final Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);

		// Needs a RUNNING arena and a team for the player; without either, false is returned and
		// no shop opens.
		if(arena == null || arena.getStatus() != ArenaStatus.RUNNING)
			return false;

		final Team team = arena.getTeamHandler().getPlayerTeam(player);

		if(team == null)
			return false;

		// Opens with cause PLUGIN for the player's own team.
		UpgradeShopOpener.openUpgradeShopForTeam(player, ServiceRegistry.arenaManager.getArenaOfPlayer(player), team, UpgradeShopOpenCause.PLUGIN);

		return true;
	}

	@Override
	public boolean openUpgradeShop(Player player, Arena a, Team t, UpgradeShopOpenCause cause){
		Validate.notNull(player, "player");
		Validate.notNull(a, "arena");
		Validate.notNull(t, "team");
		Validate.notNull(cause, "cause");

		// Only the arena status gates this overload; the given team and cause are passed on as
		// they are.
		if(a.getStatus() != ArenaStatus.RUNNING)
			return false;

		UpgradeShopOpener.openUpgradeShopForTeam(player, (Arena2) a.getNative(), t, cause);

		return true;
	}

	@Override
	public ScoreboardHandler getDefaultScoreboardHandler(){
		return ServiceRegistry.defaultScoreboard;
	}

	@Override
	public ScoreboardHandler getScoreboardHandler(){
		return ServiceRegistry.activeScoreboard;
	}

	@Override
	public void setScoreboardHandler(ScoreboardHandler handler){
		Validate.notNull(handler, "handler");

		// When a non-default handler is active, its reset task is taken out of that plugin's
		// cleanup list first, so running that plugin's cleanups later no longer resets the board
		// away from the new handler.
		if(!ServiceRegistry.activeScoreboard.isDefault())
			Registries.pluginCleanups.find(ServiceRegistry.activeScoreboard.getPlugin()).get().remove(scoreboardResetTask);

		// Add runnable
		if(!handler.isDefault()){
			// A non-default handler gets a new reset task with its plugin that switches back to
			// the default; setting the default registers nothing. If plugin A sets X and plugin B
			// then sets Y, A's task is removed and B's task is added.
			scoreboardResetTask = () -> setScoreboardHandler(getDefaultScoreboardHandler());

			ConfigUtil.addPluginRunnable(handler.getPlugin(), scoreboardResetTask);
		}

		// The active handler is swapped last, after the cleanup list has been updated.
		ServiceRegistry.activeScoreboard = handler;
	}

	@Override
	public void rejoinPlayer(Player player, @Nullable Consumer<Optional<RejoinPlayerIssue>> callback){
		Validate.notNull(player, "player");

		// Rejoin starts with cause PLUGIN; the callback may be null and is passed on unchanged.
		ServiceRegistry.rejoinManager.startRejoin(player, RejoinPlayerCause.PLUGIN, callback);
	}

	@Override
	public void sendToHub(Player p, boolean optional){
		Validate.notNull(p, "player");

		// The flag is inverted before being passed on, so sendToHub(p, true) passes false to
		// teleportToHub.
		ServiceRegistry.teleportManager.teleportToHub(p, !optional);
	}

	@Override
	@Nullable
	public UUID getCompanionOwner(Entity entity){
		Validate.notNull(entity, "entity");

		return ConfigUtil.getCompanionOwner(entity);
	}

	@Override
	public void setCompanionOwner(Entity entity, @Nullable UUID playerUuid){
		Validate.notNull(entity, "entity");

		ConfigUtil.setCompanionOwner(entity, playerUuid);
	}

	@Override
	public ArenaCloningManager getCloningManager(){
		return ServiceRegistry.cloningManager;
	}

	@Override
	public void drawBorder(XYZ min, XYZ max, Player player){
		Validate.notNull(min, "min");
		Validate.notNull(max, "max");
		Validate.notNull(player, "player");

		// The teleport code takes the player first, then the two corners.
		BorderParticles.drawBorder(player, min, max);
	}

	@Override
	@Nullable
	public PlayerDamageInfo getLastPlayerCausedDamage(Player p){
		Validate.notNull(p, "damaged");

		// A stored damage record that reports itself outdated counts as missing, so callers get
		// null instead of stale info.
		final PlayerDamageInfo info = ServiceRegistry.playerMetadata.get(p, PlayerAction.MetadataKey.LAST_DAMAGE);

		return info != null && !info.isOutdated() ? info : null;
	}

	@Override
	@Nullable
	public Instant getLastTeleporterSpecialItemUse(Player p){
		Validate.notNull(p, "player");

		// The last use is stored as epoch milliseconds and turned into an Instant; null if none
		// was ever recorded.
		final Long millis = ServiceRegistry.playerMetadata.get(p, PlayerAction.MetadataKey.SPECIALITEM_TELEPORTER_LAST_USE);

		return millis != null ? Instant.ofEpochMilli(millis) : null;
	}

	@Override
	@Nullable
	public LobbyItem getVisibleLobbyItem(int slot, Player player, Arena arena){
		// Same lookup as findLobbyItem, offered through the API under its LobbyItem type.
		return findLobbyItem(slot, player, arena);
	}
}
