/*
 * Implements the public game API as a thin layer over shared static state: BedwarsGlobals holds
 * the arenas, upgrades, scoreboard handler and per-plugin tasks, Registries holds the handlers,
 * layouts, items and drop types, and SpectatorManager maps players to spectators. Lookups turn
 * internal arenas into API views through toApi, and return null or an empty collection when
 * nothing matches. Registering stores a Registries.Reference holding the owning plugin, the object
 * and an unregister callback, and adds that same callback as a task of the owning plugin. Where
 * items or levels name a handler by id, the register method also binds them. Unregistering only
 * succeeds for the exact registered instance; it removes the plugin task and then the registry
 * entry.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaBuilder;
import de.ralvoria.bedwars.api.arena.ArenaCloningManager;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.PlayerDamageInfo;
import de.ralvoria.bedwars.api.arena.RejoinPlayerIssue;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.lobby.LobbyItem;
import de.ralvoria.bedwars.api.game.lobby.LobbyItemHandler;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardHandler;
import de.ralvoria.bedwars.api.game.shop.BuyGroup;
import de.ralvoria.bedwars.api.game.shop.ShopOpenCause;
import de.ralvoria.bedwars.api.game.shop.ShopPage;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayout;
import de.ralvoria.bedwars.api.game.shop.layout.ShopLayoutType;
import de.ralvoria.bedwars.api.game.spawner.CustomSpawnerHandler;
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
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * The only instance state is the scoreboard reset callback; every other call reads or writes the
 * static registries, so its effects are shared by all callers of any instance.
 */
public class GameApiImpl implements GameAPI {

    /**
     * Task added for the plugin of the current non-default scoreboard handler. It is kept so that
     * setScoreboardHandler can pass this same Runnable to removePluginTask when the handler is
     * replaced.
     */
    private Runnable scoreboardResetCallback;

    @Override
    public ArenaBuilder createArena() {
        // Returns a new builder on each call; nothing is added to BedwarsGlobals.arenas here.
        return new ArenaBuilderImpl();
    }

    @Override
    public Collection<Arena> getArenas() {
        // Builds a fresh list of API views on each call, so changing the returned list does not
        // touch BedwarsGlobals.arenas.
        return BedwarsGlobals.arenas.stream()
                .map(arena -> arena.toApi())
                .collect(Collectors.toList());
    }

    @Override
    public Arena getArenaByName(String name) {
        Validate.notNull(name, "name");

        // Matching follows BedwarsGlobals.getLocalArena; getArenaByExactName is the variant that
        // requires a case-sensitive equal name.
        final de.ralvoria.bedwars.game.arena.Arena arena = BedwarsGlobals.getLocalArena(name);

        return arena != null ? arena.toApi() : null;
    }

    @Override
    public Arena getArenaByExactName(String name) {
        Validate.notNull(name, "name");

        // Linear scan with String.equals, so "Castle" does not match "castle"; the first equal
        // name wins and null is returned if none is equal.
        for (de.ralvoria.bedwars.game.arena.Arena arena : BedwarsGlobals.arenas) {
            if (arena.getName().equals(name))
                return arena.toApi();
        }

        return null;
    }

    @Override
    public Arena getArenaByPlayer(Player player) {
        Validate.notNull(player, "player");

        final de.ralvoria.bedwars.game.arena.Arena arena = BedwarsGlobals.getArenaOfPlayer(player);

        return arena != null ? arena.toApi() : null;
    }

    @Override
    public Arena getArenaBySpectator(Player player) {
        Validate.notNull(player, "player");

        // Only players in the spectator map count here; a player who is playing in an arena gives
        // null, so use getArenaByPlayer for them.
        final SpectatorImpl spectator = SpectatorManager.spectators.get(player);

        return spectator != null ? spectator.getArena() : null;
    }

    @Override
    public Collection<Arena> getArenaByLocation(Location location) {
        Validate.notNull(location, "location");

        // Arena regions may overlap, so every arena whose isInside accepts the location is
        // returned; the list is empty when none does.
        return BedwarsGlobals.arenas.stream()
                .filter(arena -> arena.isInside(location))
                .map(arena -> arena.toApi())
                .collect(Collectors.toList());
    }

    @Override
    public boolean isArenaNameValid(String name) {
        Validate.notNull(name, "name");
        return de.ralvoria.bedwars.game.arena.Arena.isValidName(name);
    }

    @Override
    public Collection<LobbyItem> getLobbyItems() {
        // Shortcut for an empty registry; the result is an immutable empty list rather than a new
        // ArrayList.
        if (Registries.lobbyItems.size() == 0)
            return Collections.emptyList();

        final List<LobbyItem> list = new ArrayList<>();

        // Flattens the per-slot collections into one new list, in the registry's value order, so
        // an item placed in two slots appears twice.
        Registries.lobbyItems.values().forEach(collection -> list.addAll(collection));
        return list;
    }

    @Override
    @Nullable
    public Collection<LobbyItem> getLobbyItems(int slot) {
        // A slot with no entry gives null rather than an empty collection; a present slot gives a
        // read-only view of the stored collection.
        final Optional<Collection<LobbyItem>> found = Registries.lobbyItems.get(slot);

        return found.isPresent() ?
                Collections.unmodifiableCollection(found.get())
                : null;
    }

    /**
     * Returns the first item in the slot that the player may see in the given arena, or null when
     * the slot is empty or every item there is hidden.
     */
    @Nullable
    public LobbyItem findVisibleLobbyItem(int slot, Player player, Arena arena) {
        Validate.notNull(player, "player");
        Validate.notNull(arena, "arena");

        final Optional<Collection<LobbyItem>> opt = Registries.lobbyItems.get(slot);

        if (!opt.isPresent())
            return null;

        for (LobbyItem item : opt.get()) {
            // An item without a handler counts as visible. For example, with slot 4 holding [A,
            // whose handler hides it from this player, then B, which has no handler], A is skipped
            // and B is returned.
            if (item.getHandler() != null && !item.getHandler().isVisible(player, arena, item))
                continue;

            return item;
        }

        return null;
    }

    @Override
    public Collection<LobbyItemHandler> getLobbyItemHandlers() {
        // Unwraps each Reference into the handler it holds, in a new list.
        return Registries.lobbyItemHandlers.values().stream()
                .map(reference -> reference.get())
                .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public LobbyItemHandler getLobbyItemHandler(String id) {
        Validate.notNull(id, "id");

        final Optional<Registries.Reference<LobbyItemHandler>> found = Registries.lobbyItemHandlers.get(id);

        return found.isPresent() ?
                found.get().get()
                : null;
    }

    @Override
    public boolean registerLobbyItemHandler(LobbyItemHandler handler) {
        Validate.notNull(handler, "handler");

        // The duplicate check runs before the format check, so an id that is already taken returns
        // false even if it has illegal characters.
        if (Registries.lobbyItemHandlers.containsKey(handler.getId()))
            return false;

        // Ids may only use letters, digits, @, _, - and :. For example, "my:item-1" passes and "my
        // item" throws; because of the * an empty id also passes.
        if (!handler.getId().matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
            throw new IllegalStateException("Id contains illegal characters");

        // add
        final Runnable callback = () -> unregisterLobbyItemHandler(handler);

        Registries.lobbyItemHandlers.put(handler.getId(), new Registries.Reference<>(handler.getPlugin(), handler, callback));

        // Lobby items loaded before their handler existed carry only a handler id; they are bound
        // here by a case-insensitive match. Items that already hold a handler keep it.
        for (Collection<LobbyItem> list : Registries.lobbyItems.values()) {
            for (LobbyItem item : list) {
                if (item.getHandler() != null)
                    continue;

                if (item.getHandlerId() != null && item.getHandlerId().equalsIgnoreCase(handler.getId()))
                    item.setHandler(handler);
            }
        }

        // The plugin task is added only after the registry entry and the item bindings are in
        // place.
        BedwarsGlobals.addPluginTask(handler.getPlugin(), callback);
        return true;
    }

    @Override
    public boolean unregisterLobbyItemHandler(LobbyItemHandler handler) {
        Validate.notNull(handler, "handler");

        final Optional<Registries.Reference<LobbyItemHandler>> reference = Registries.lobbyItemHandlers.get(handler.getId());

        // Compares with equals on the stored handler, so a different handler that uses the same id
        // cannot remove the registered one; the call returns false.
        if (!reference.isPresent() || !reference.get().get().equals(handler))
            return false;

        // Removes the plugin task first, so the callback cannot fire again after the entry is
        // gone.
        BedwarsGlobals.removePluginTask(handler.getPlugin(), reference.get().getCallback());
        Registries.lobbyItemHandlers.remove(handler.getId());
        return true;
    }

    @Override
    public boolean forceLobbyHotbarRefresh(Player player) {
        Validate.notNull(player, "player");

        final de.ralvoria.bedwars.game.arena.Arena arena = BedwarsGlobals.getArenaOfPlayer(player);

        // A refresh only applies to a player in an arena that is in LOBBY status; otherwise the
        // call returns false and does nothing.
        if (arena == null || arena.getStatus() != ArenaStatus.LOBBY)
            return false;

        return arena.lobbyHotbarManager.refresh(player);
    }

    @Override
    public Collection<DropType> getDropTypes() {
        // A read-only view of the live registry, so drop types added later also show up in it.
        return Collections.unmodifiableCollection(Registries.dropTypes.values());
    }

    @Override
    public boolean registerCustomSpawnerHandler(CustomSpawnerHandler handler) {
        Validate.notNull(handler, "handler");

        // Same order as the lobby item handler: a duplicate id returns false, then an illegal id
        // throws.
        if (Registries.customSpawnerHandlers.containsKey(handler.getId()))
            return false;

        if (!handler.getId().matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
            throw new IllegalStateException("Id contains illegal characters");

        // add
        final Runnable callback = () -> unregisterCustomSpawnerHandler(handler);

        Registries.customSpawnerHandlers.put(handler.getId(), new Registries.Reference<>(handler.getPlugin(),  handler, callback));

        // Binds drop types whose configured custom handler id matches case-insensitively and that
        // do not yet have a handler.
        for (DropType type : Registries.dropTypes.values())
            if (type.getCustomHandler() == null && type.getCustomHandlerId() != null && type.getCustomHandlerId().equalsIgnoreCase(handler.getId()))
                type.setCustomHandler(handler);

        BedwarsGlobals.addPluginTask(handler.getPlugin(), callback);
        return true;
    }

    @Override
    public boolean unregisterCustomSpawnerHandler(CustomSpawnerHandler handler) {
        Validate.notNull(handler, "handler");

        final Optional<Registries.Reference<CustomSpawnerHandler>> reference = Registries.customSpawnerHandlers.get(handler.getId());

        // Uses equals against the stored handler, like the lobby item variant.
        if (!reference.isPresent() || !reference.get().get().equals(handler))
            return false;

        BedwarsGlobals.removePluginTask(handler.getPlugin(), reference.get().getCallback());
        Registries.customSpawnerHandlers.remove(handler.getId());
        return true;
    }

    @Override
    public Collection<CustomSpawnerHandler> getCustomSpawnerHandlers() {
        return Registries.customSpawnerHandlers.values().stream()
                .map(reference -> reference.get())
                .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public DropType getDropTypeByDrop(ItemStack is) {
        Validate.notNull(is, "is");

        // Matching is done by the dropped item's material inside ItemSpawner; null when no drop
        // type produces it.
        return ItemSpawner.getByDroppingMaterial(is);
    }

    @Override
    @Nullable
    public DropType getDropTypeById(String id) {
        Validate.notNull(id, "id");

        // Drop types are keyed by id in Registries; an unknown id gives null.
        return Registries.dropTypes.get(id).orElse(null);
    }

    @Override
    public Collection<Player> getSpectatingPlayers() {
        // Both spectator collections are read-only views of the live map, so they change as
        // players start or stop spectating.
        return Collections.unmodifiableCollection(SpectatorManager.spectators.keySet());
    }

    @Override
    public Collection<Spectator> getSpectators() {
        return Collections.unmodifiableCollection(SpectatorManager.spectators.values());
    }

    @Override
    @Nullable
    public Spectator getSpectatorByPlayer(Player player) {
        Validate.notNull(player, "player");

        // Null when the player is not spectating.
        return SpectatorManager.spectators.get(player);
    }

    @Override
    public Collection<SpectatorItemHandler> getSpectatorItemHandlers() {
        return Registries.spectatorItemHandlers.values().stream()
                .map(reference -> reference.get())
                .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public SpectatorItemHandler getSpectatorItemHandler(String id) {
        Validate.notNull(id, "id");

        final Optional<Registries.Reference<SpectatorItemHandler>> reference = Registries.spectatorItemHandlers.get(id);

        return reference.isPresent() ?
                reference.get().get()
                : null;
    }

    @Override
    @Nullable
    public SpectatorItem getSpectatorItem(int slot) {
        // Spectator items hold one item per slot, unlike lobby items, which hold a collection per
        // slot; an empty slot gives null.
        return Registries.spectatorItems.get(slot)
                .orElse(null);
    }

    @Override
    public boolean registerSpectatorItemHandler(SpectatorItemHandler handler) {
        Validate.notNull(handler, "handler");

        if (Registries.spectatorItemHandlers.containsKey(handler.getId()))
            return false;

        if (!handler.getId().matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
            throw new IllegalStateException("Id contains illegal characters");

        // add
        final Runnable callback = () -> unregisterSpectatorItemHandler(handler);

        Registries.spectatorItemHandlers.put(handler.getId(), new Registries.Reference<>(handler.getPlugin(), handler, callback));

        // Binds spectator items still waiting for a handler with a case-insensitive id match,
        // leaving items that already hold a handler alone.
        for (SpectatorItem item : Registries.spectatorItems.values()) {
            if (item.getHandler() != null)
                continue;

            if (item.getHandlerId() != null && item.getHandlerId().equalsIgnoreCase(handler.getId()))
                item.setHandler(handler);
        }

        BedwarsGlobals.addPluginTask(handler.getPlugin(), callback);
        return true;
    }

    @Override
    public boolean unregisterSpectatorItemHandler(SpectatorItemHandler handler) {
        Validate.notNull(handler, "handler");

        final Optional<Registries.Reference<SpectatorItemHandler>> reference = Registries.spectatorItemHandlers.get(handler.getId());

        // Compares by identity, so only the very instance that was registered can be removed.
        if (!reference.isPresent() || reference.get().get() != handler)
            return false;

        BedwarsGlobals.removePluginTask(handler.getPlugin(), reference.get().getCallback());
        Registries.spectatorItemHandlers.remove(handler.getId());
        return true;
    }

    @Override
    public Collection<ShopPage> getShopPages() {
        // Read-only views of the live shop page and buy group registries.
        return Collections.unmodifiableCollection(Registries.shopPages.values());
    }

    @Override
    public Collection<BuyGroup> getBuyGroups() {
        return Collections.unmodifiableCollection(Registries.buyGroups.values());
    }

    @Override
    @Nullable
    public BuyGroup getBuyGroup(String name) {
        Validate.notNull(name, "name");

        // Buy groups are looked up by name; an unknown name gives null.
        return Registries.buyGroups.get(name).orElse(null);
    }

    @Override
    public Collection<ShopLayout> getShopLayouts() {
        return Registries.shopLayouts.values().stream()
                .map(reference -> reference.get())
                .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public ShopLayout getShopLayout(String layoutName) {
        Validate.notNull(layoutName, "layoutName");

        final Optional<Registries.Reference<ShopLayout>> reference = Registries.shopLayouts.get(layoutName);

        return reference.isPresent() ?
                reference.get().get()
                : null;
    }

    @Override
    public boolean registerShopLayout(ShopLayout layout) {
        Validate.notNull(layout, "layout");
        // Type, name, plugin and handler must all be set before the layout is stored.
        Validate.notNull(layout.getType(), "type of ShopLayout");
        Validate.notNull(layout.getName(), "name of ShopLayout");
        Validate.notNull(layout.getPlugin(), "plugin of ShopLayout");
        Validate.notNull(layout.getHandler(), "handler of ShopLayout");

        // Unlike the handler methods, the name format is checked before the duplicate test, so an
        // illegal name throws even if that name is already registered.
        if (!layout.getName().matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
            throw new IllegalStateException("Name contains illegal characters");

        if (Registries.shopLayouts.containsKey(layout.getName()))
            return false;

        // add
        final Runnable callback = () -> unregisterShopLayout(layout);

        Registries.shopLayouts.put(layout.getName(), new Registries.Reference<>(layout.getPlugin(), layout, callback));

        BedwarsGlobals.addPluginTask(layout.getPlugin(), callback);
        return true;
    }

    @Override
    public boolean unregisterShopLayout(ShopLayout layout) {
        Validate.notNull(layout, "layout");

        final Registries.Reference<ShopLayout> reference = Registries.shopLayouts.get(layout.getName()).orElse(null);

        // Removal requires the same instance that is stored under the layout's name; any other
        // layout with that name returns false.
        if (reference == null || layout != reference.get())
            return false;

        BedwarsGlobals.removePluginTask(layout.getPlugin(), reference.getCallback());
        Registries.shopLayouts.remove(layout.getName());
        return true;
    }

    @Override
    public ShopLayout getDefaultShopLayout() {
        // The configured ShopConfig.layoutName is looked up among registered layouts; when it is
        // not registered, the built-in NORMAL layout is used.
        final Optional<Registries.Reference<ShopLayout>> reference = Registries.shopLayouts.get(ShopConfig.layoutName);

        return reference.isPresent() ?
                reference.get().get()
                : ShopLayoutType.NORMAL.getLayout();
    }

    @Override
    public Collection<UpgradeShopLayout> getUpgradeShopLayouts() {
        return Registries.upgradeShopLayouts.values().stream()
                .map(reference -> reference.get())
                .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public UpgradeShopLayout getUpgradeShopLayout(String layoutName) {
        Validate.notNull(layoutName, "layoutName");

        final Optional<Registries.Reference<UpgradeShopLayout>> reference = Registries.upgradeShopLayouts.get(layoutName);

        return reference.isPresent() ?
                reference.get().get()
                : null;
    }

    @Override
    public boolean registerUpgradeShopLayout(UpgradeShopLayout layout) {
        Validate.notNull(layout, "layout");
        Validate.notNull(layout.getType(), "type of UpgradeShopLayout");
        Validate.notNull(layout.getName(), "name of UpgradeShopLayout");
        Validate.notNull(layout.getPlugin(), "plugin of UpgradeShopLayout");
        Validate.notNull(layout.getHandler(), "handler of UpgradeShopLayout");

        // Same rules as registerShopLayout: all four properties must be non-null, and the name
        // format is checked before the duplicate test.
        if (!layout.getName().matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
            throw new IllegalStateException("Name contains illegal characters");

        if (Registries.upgradeShopLayouts.containsKey(layout.getName()))
            return false;

        // add
        final Runnable callback = () -> unregisterUpgradeShopLayout(layout);

        Registries.upgradeShopLayouts.put(layout.getName(), new Registries.Reference<>(layout.getPlugin(), layout, callback));

        BedwarsGlobals.addPluginTask(layout.getPlugin(), callback);
        return true;
    }

    @Override
    public boolean unregisterUpgradeShopLayout(UpgradeShopLayout layout) {
        Validate.notNull(layout, "layout");

        final Registries.Reference<UpgradeShopLayout> reference = Registries.upgradeShopLayouts.get(layout.getName()).orElse(null);

        if (reference == null || layout != reference.get())
            return false;

        BedwarsGlobals.removePluginTask(layout.getPlugin(), reference.getCallback());
        Registries.upgradeShopLayouts.remove(layout.getName());
        return true;
    }

    @Override
    public UpgradeShopLayout getDefaultUpgradeShopLayout() {
        // Reads the same ShopConfig.layoutName key as the item shop, but in the upgrade layout
        // registry, and falls back to NORMALV2 when that name is missing there.
        final Optional<Registries.Reference<UpgradeShopLayout>> reference = Registries.upgradeShopLayouts.get(ShopConfig.layoutName);

        return reference.isPresent() ?
                reference.get().get()
                : UpgradeShopLayoutType.NORMALV2.getLayout();
    }

    @Override
    public void openAchievementsGUI(Player player) {
        // The sound is played before the GUI opens; the player is not checked for null here.
        SoundMapping.LOBBY_ACHIEVEMENTS_OPEN.play(player);

        AchievementsGui.open(player);
    }

    @Override
    public void openShop(Player player, ShopLayout layout, ShopOpenCause cause, @Nullable ShopPage page) {
        Validate.notNull(player, "player");
        Validate.notNull(layout, "layout");
        Validate.notNull(cause, "cause");

        // A non-null page is cast to InternalShopPage, so it must come from this plugin's own page
        // objects, or a ClassCastException is thrown.
        ShopOpener.openShop(player, layout, page != null ? (InternalShopPage) page : null, cause);
    }

    @Override
    public Collection<SpecialItem> getSpecialItems() {
        return Registries.specialItems.values().stream()
                .map(reference -> reference.get())
                .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public SpecialItem getSpecialItem(String id) {
        Validate.notNull(id, "id");

        final Optional<Registries.Reference<SpecialItem>> reference = Registries.specialItems.get(id);

        return reference.isPresent() ?
                reference.get().get()
                : null;
    }

    @Override
    @Nullable
    public SpecialItem getSpecialItem(ItemStack itemStack) {
        Validate.notNull(itemStack, "itemStack");

        // Each step below returns null when it fails: no meta, no SPECIAL_ITEM marker, or no
        // registered item under the tag's id.
        final ItemMeta meta = itemStack.getItemMeta();

        if (meta == null)
            return null;

        final ItemMarkerType markerType = ItemMarkerType.fromMeta(meta);

        if (markerType == null || markerType != ItemMarkerType.SPECIAL_ITEM)
            return null;

        // The special item id is read from the item's "id" tag through the server's ItemTags
        // implementation.
        final String id = ItemTags.getServerInfo().getTag(meta, "id").getValue();

        final Optional<Registries.Reference<SpecialItem>> reference = Registries.specialItems.get(id);

        if (!reference.isPresent())
            return null;

        return reference.get().get();
    }

    @Override
    @Nullable
    public SpecialItem registerSpecialItem(String id, Plugin plugin, String name, ItemStack itemStack) {
        Validate.notNull(id, "id");
        Validate.notNull(plugin, "plugin");
        Validate.notNull(name, "name");
        Validate.notNull(itemStack, "item");


        // ItemStack.clone copies the stack, so later changes to the caller's stack do not alter
        // the registered item.
        final SpecialItemTags specialItem = new SpecialItemTags(id, plugin, name, itemStack.clone());
        final boolean success = registerSpecialItem(specialItem);

        return success ?
                specialItem
                : null;
    }

    @Override
    public boolean registerSpecialItem(SpecialItem specialItem) {
        Validate.notNull(specialItem, "specialItem");
        Validate.notNull(specialItem.getId(), "id of SpecialItem");
        Validate.notNull(specialItem.getHandler(), "plugin of SpecialItem");
        Validate.notNull(specialItem.getName(), "name of SpecialItem");
        Validate.notNull(specialItem.getItemStack(), "item of SpecialItem");
        Validate.notNull(specialItem.getHandler(), "handler of SpecialItem");

        // An illegal id throws before the duplicate test, so the convenience overload above can
        // throw as well as return null.
        if (!specialItem.getId().matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
            throw new IllegalStateException("Id contains illegal characters");

        if (Registries.specialItems.containsKey(specialItem.getId()))
            return false;

        // add
        final Runnable callback = () -> unregisterSpecialItem(specialItem);

        // The Reference and the plugin task are both tied to getPlugin of the special item.
        Registries.specialItems.put(specialItem.getId(), new Registries.Reference<>(specialItem.getPlugin(), specialItem, callback));

        BedwarsGlobals.addPluginTask(specialItem.getPlugin(), callback);
        return true;
    }

    @Override
    public boolean unregisterSpecialItem(SpecialItem specialItem) {
        Validate.notNull(specialItem, "specialItem");
        Validate.notNull(specialItem.getId(), "id of specialItem");

        final Registries.Reference<SpecialItem> reference = Registries.specialItems
                .get(specialItem.getId()).orElse(null);

        // Identity comparison: only the registered instance, not one equal to it, can be removed.
        if (reference == null || specialItem != reference.get())
            return false;

        BedwarsGlobals.removePluginTask(specialItem.getPlugin(), reference.getCallback());
        Registries.specialItems.remove(specialItem.getId());
        return true;
    }

    @Override
    public Collection<UpgradeTriggerHandler> getUpgradeTriggerHandlers() {
        return Registries.upgradeTriggerHandlers.values().stream()
                .map(reference -> reference.get())
                .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public UpgradeTriggerHandler getUpgradeTriggerHandler(String id) {
        Validate.notNull(id, "id");

        final Optional<Registries.Reference<UpgradeTriggerHandler>> reference = Registries.upgradeTriggerHandlers.get(id);

        return reference.isPresent() ?
                reference.get().get()
                : null;
    }

    @Override
    public Collection<Upgrade> getUpgrades() {
        // Read-only view of the global upgrade list.
        return Collections.unmodifiableCollection(BedwarsGlobals.upgrades);
    }

    @Override
    public boolean registerUpgradeTriggerHandler(UpgradeTriggerHandler handler) {
        Validate.notNull(handler, "UpgradeTriggerHandler");
        Validate.notNull(handler.getId(), "id of UpgradeTriggerHandler");
        Validate.notNull(handler.getPlugin(), "plugin of UpgradeTriggerHandler");
        Validate.notNull(handler.getType(), "type of UpgradeTriggerHandler");

        // The id is lower-cased before validation and storage. For example, "Heal" and "HEAL" both
        // map to "heal", so the second registration returns false.
        final String id = handler.getId().toLowerCase();

        if (!id.matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
            throw new IllegalStateException("Id contains illegal characters");

        if (Registries.upgradeTriggerHandlers.containsKey(id))
            return false;

        // add
        final Runnable callback = () -> unregisterUpgradeTriggerHandler(handler);

        Registries.upgradeTriggerHandlers.put(id, new Registries.Reference<>(handler.getPlugin(), handler, callback));

        // Here the plugin task is added before levels are bound, not after as in the other
        // register methods.
        BedwarsGlobals.addPluginTask(handler.getPlugin(), callback);

        // Every level whose trigger handler id matches case-insensitively gets this handler,
        // replacing any handler it already had.
        for (Upgrade upgrade : BedwarsGlobals.upgrades) {
            for (UpgradeLevel level : upgrade.getLevels()) {
                if (!level.getTriggerHandlerId().equalsIgnoreCase(id))
                    continue;

                level.setTriggerHandler(handler);
            }
        }

        return true;
    }

    @Override
    public boolean unregisterUpgradeTriggerHandler(UpgradeTriggerHandler handler) {
        Validate.notNull(handler, "handler");
        Validate.notNull(handler.getId(), "The handler id");

        // Looks up the same lower-cased key that was used at registration, and compares by
        // identity.
        final Optional<Registries.Reference<UpgradeTriggerHandler>> reference = Registries.upgradeTriggerHandlers.get(handler.getId().toLowerCase());

        if (!reference.isPresent() || reference.get().get() != handler)
            return false;

        BedwarsGlobals.removePluginTask(handler.getPlugin(), reference.get().getCallback());
        Registries.upgradeTriggerHandlers.remove(handler.getId().toLowerCase());

        // Each matching level is passed the handler's id again through setTriggerHandlerId, so the
        // id stays in place for a later registerUpgradeTriggerHandler to match.
        for (Upgrade upgrade : BedwarsGlobals.upgrades) {
            for (UpgradeLevel level : upgrade.getLevels()) {
                if (!level.getTriggerHandlerId().equalsIgnoreCase(handler.getId()))
                    continue;

                level.setTriggerHandlerId(handler.getId());
            }
        }

        return true;
    }

    @Override
    public boolean isPlayerBlockMarkingSupported() {
        // True if player-built blocks may be destroyed, or if explosions can break blocks and the
        // break-by-player option is on. For example, false || (true && true) gives true, and false
        // || (true && false) gives false.
        return ConfigValue.destroyblock_builtbyplayers || (ConfigValue.explosion_canbreakblocks && ConfigValue.explosion_canbreakblocks_breakby_player);
    }

    @Override
    public boolean openUpgradeShop(Player player) {
        Validate.notNull(player, "player");

        final de.ralvoria.bedwars.game.arena.Arena arena = BedwarsGlobals.getArenaOfPlayer(player);

        // The shop only opens during RUNNING for a player who is in a team; otherwise the call
        // returns false.
        if (arena == null || arena.getStatus() != ArenaStatus.RUNNING)
            return false;

        final Team team = arena.getPlayerTeam(player);

        if (team == null)
            return false;

        UpgradeShops.openForTeam(player, BedwarsGlobals.getArenaOfPlayer(player), team, UpgradeShopOpenCause.PLUGIN);
        return true;
    }

    @Override
    public boolean openUpgradeShop(Player player, Arena arena, Team team, UpgradeShopOpenCause cause) {
        Validate.notNull(player, "player");
        Validate.notNull(arena, "arena");
        Validate.notNull(team, "team");
        Validate.notNull(cause, "cause");

        // Unlike the one-argument overload, membership of the player in the team is not checked;
        // only the arena status is checked.
        if (arena.getStatus() != ArenaStatus.RUNNING)
            return false;

        // getNative is cast to the internal arena type that UpgradeShops expects.
        UpgradeShops.openForTeam(player, (de.ralvoria.bedwars.game.arena.Arena) arena.getNative(), team, cause);
        return true;
    }

    @Override
    public ScoreboardHandler getDefaultScoreboardHandler() {
        return BedwarsGlobals.defaultScoreboardHandler;
    }

    @Override
    public ScoreboardHandler getScoreboardHandler() {
        return BedwarsGlobals.scoreboardHandler;
    }

    @Override
    public void setScoreboardHandler(ScoreboardHandler handler) {
        Validate.notNull(handler, "handler");

        // A non-default handler that is being replaced has its reset task removed from its own
        // plugin, so a stale task cannot later reset the new handler.
        if (!BedwarsGlobals.scoreboardHandler.isDefault())
            BedwarsGlobals.removePluginTask(BedwarsGlobals.scoreboardHandler.getPlugin(), scoreboardResetCallback);

        // A non-default handler gets a new task that restores the default one. For example, set A
        // (plugin P) adds a task to P; then set B (plugin Q) removes P's task and adds one to Q;
        // when Q's task runs, the default is restored and Q's task is removed.
        if (!handler.isDefault()) {
            scoreboardResetCallback = () -> setScoreboardHandler(getDefaultScoreboardHandler());

            BedwarsGlobals.addPluginTask(handler.getPlugin(), scoreboardResetCallback);
        }

        // The handler is swapped last, after the task bookkeeping has read the previous handler.
        BedwarsGlobals.scoreboardHandler = handler;
    }

    @Override
    public void rejoinPlayer(Player player, @Nullable Consumer<Optional<RejoinPlayerIssue>> consumer) {
        Validate.notNull(player, "player");

        // The consumer may be null and is passed to the rejoin manager unchanged.
        BedwarsGlobals.rejoinManager.rejoin(player, consumer);
    }

    @Override
    public void sendToHub(Player player, boolean ignorePartyState) {
        Validate.notNull(player, "player");

        // ignorePartyState is passed through to BedwarsGlobals.teleportToHubOrLobby.
        BedwarsGlobals.teleportToHubOrLobby(player, ignorePartyState);
    }

    @Override
    @Nullable
    public UUID getCompanionOwner(Entity entity) {
        Validate.notNull(entity, "entity");
        return BedwarsGlobals.getCompanionOwner(entity);
    }

    @Override
    public void setCompanionOwner(Entity entity, @Nullable UUID owner) {
        Validate.notNull(entity, "entity");
        // A null owner is passed on as is; its effect is up to BedwarsGlobals.setCompanionOwner.
        BedwarsGlobals.setCompanionOwner(entity, owner);
    }

    @Override
    public ArenaCloningManager getCloningManager() {
        return BedwarsGlobals.cloningManager;
    }

    @Override
    public void drawBorder(XYZ corner1, XYZ corner2, Player show) {
        Validate.notNull(corner1, "min");
        Validate.notNull(corner2, "max");
        Validate.notNull(show, "player");

        // The corners are passed in the order given; nothing here checks that corner1 is the
        // minimum.
        BorderRenderer.draw(show, corner1, corner2);
    }

    @Override
    @Nullable
    public PlayerDamageInfo getLastPlayerCausedDamage(Player damaged) {
        Validate.notNull(damaged, "damaged");

        final PlayerDamageInfo info = BedwarsGlobals.playerDamageInfos.get(damaged);

        // A record that is present but outdated is treated like a missing one, so callers only see
        // damage that is still recent.
        if (info == null || info.isOutdated())
            return null;

        return info;
    }

    @Override
    @Nullable
    public LobbyItem getVisibleLobbyItem(int slot, Player player, Arena arena) {
        // Public API entry that delegates to findVisibleLobbyItem, which performs the null checks
        // and visibility filtering.
        return findVisibleLobbyItem(slot, player, arena);
    }
}
