/*
 * Backs the public Bedwars API. It holds one instance of each sub-API, passes most calls on to
 * internal registries and helpers, and keeps addon registration in step with plugin cleanup tasks
 * and the "addon" command tree. Registering an addon stores it by name and makes sure its plugin
 * has one AddonUnloadTask cleanup. Unregistering removes the addon, drops that task once the
 * plugin has no addons left, and removes the addon's subcommand. The remote API can be swapped at
 * runtime, and a cleanup on the implementing plugin puts the local default back.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.AddonAPI;
import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.BedwarsAddon;
import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.api.PluginState;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaPersistentStorage;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.arena.picker.ArenaPickerAPI;
import de.ralvoria.bedwars.api.command.CommandsCollection;
import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.configuration.ConfigurationAPI;
import de.ralvoria.bedwars.api.event.AddonRegisterEvent;
import de.ralvoria.bedwars.api.event.AddonUnregisterEvent;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseSession;
import de.ralvoria.bedwars.api.game.upgrade.TeamEnchantment;
import de.ralvoria.bedwars.api.hook.Hook;
import de.ralvoria.bedwars.api.hook.HookAPI;
import de.ralvoria.bedwars.api.message.Message;
import de.ralvoria.bedwars.api.message.MessageAPI;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.api.player.DefaultPlayerStatSet;
import de.ralvoria.bedwars.api.player.PlayerDataAPI;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.unsafe.BedwarsAPILayer;
import de.ralvoria.bedwars.api.world.WorldStorage;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.NMSHelper;
import de.ralvoria.bedwars.tools.PersistentBlockData;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;
import de.ralvoria.bedwars.tools.gui.type.ChestGUI;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class BedwarsApiLayerImpl extends BedwarsAPILayer {

    @Getter private final GameAPI gameAPI = new GameApiImpl();
    @Getter private final ArenaPickerAPI arenaPickerAPI = new ArenaPickerImpl();
    @Getter private final PlayerDataAPI playerDataAPI = new PlayerDataApiImpl();
    @Getter private final MessageAPI messageAPI = new MessageAPIImpl();
    @Getter private final ConfigurationAPI configurationAPI = new ConfigurationApiImpl();
    private final NMSHelper nmsHelper = new NmsHelperImpl();
    @Getter private final Helper helper = new HelperImpl();
    @Getter private final AddonAPI addonAPI = new AddonApiImpl();
    private final LocalRemoteAPI defaultRemoteAPI;
    /**
     * Volatile so that a swap made by setRemoteAPI is seen by readers on other threads.
     */
    @Getter private volatile RemoteAPI remoteAPI;
    @Getter private HookAPI hookAPI;
    /**
     * Cleanup runnable registered on the plugin of the current non-default remote API; it is kept
     * so it can be removed again when that API is replaced.
     */
    private Runnable remoteApiRestore;

    public BedwarsApiLayerImpl() {
        super();

        // Must be assigned before setRemoteAPI runs, because setRemoteAPI compares against it to
        // decide whether a restore task is needed; passing the default registers no cleanup.
        this.defaultRemoteAPI = new LocalRemoteAPI();

        // init
        this.setRemoteAPI(this.defaultRemoteAPI);
        this.hookAPI = new HookAPIImpl();
    }

    @Override
    public JavaPlugin getPlugin() {
        return MBedwars.instance;
    }

    @Override
    public boolean reload(@Nullable CommandSender sender) {
        return MBedwars.instance.reload(sender);
    }

    @Override
    public PluginState getState() {
        return MBedwars.state;
    }

    @Override
    public void setRemoteAPI(RemoteAPI remoteAPI) {
        Validate.notNull(remoteAPI, "remoteAPI");

        // On the first call, from the constructor, this is null, but remoteApiRestore is also
        // still null then, so prevAPI is only dereferenced after an earlier assignment.
        final RemoteAPI prevAPI = this.remoteAPI;

        // remove cleanup task of the old api
        if (this.remoteApiRestore != null) {
            Registries.pluginCleanups.find(prevAPI.getImplementingPlugin())
                .ifPresent(it -> it.remove(this.remoteApiRestore));
        }

        // add cleanup task for given api
        if (remoteAPI != this.defaultRemoteAPI) {
            // When the implementing plugin's cleanups run, this lambda puts the local default
            // back; it is removed from those cleanups if another API replaces this one first.
            this.remoteApiRestore = () -> setRemoteAPI(this.defaultRemoteAPI);

            ConfigUtil.addPluginRunnable(remoteAPI.getImplementingPlugin(), this.remoteApiRestore);
        }

        this.remoteAPI = remoteAPI;
    }

    @Override
    public CommandsCollection getRootCommandsCollection() {
        return ServiceRegistry.commandWrapper.getCommandsCollection();
    }

    @Override
    public NMSHelper getNMSHelper() {
        return this.nmsHelper;
    }

    @Override
    public Team getTeamByName(String id) {
        // Strips underscores and spaces and upper-cases the rest, so an id "light blue" becomes
        // "LIGHTBLUE" and would match a constant named LIGHT_BLUE, whose underscore is removed the
        // same way.
        final String normalizedId = id.replaceAll("[_ ]", "").toUpperCase();

        for (final Team team: Team.VALUES){
            if (team.name().replace("_", "").equals(normalizedId))
                return team;
        }

        // Second pass: compares the raw id, ignoring case, with each team's name rendered in every
        // stored locale; the first match wins, and null is returned when neither pass matches.
        outer: for (final Team team: Team.VALUES) {
            final Message nameMessage = team.getNameAsMessage();

            try {
                for (final String locale : this.messageAPI.getStoredLocales()) {
                    if (nameMessage.done(locale, false).equalsIgnoreCase(id))
                        return team;
                }
            } finally {
                // Each team's message is freed after its locales are checked, even when a match
                // returns early from inside the try.
                nameMessage.free();
            }
        }

        return null;
    }

    @Override
    public Message newMessageInstance(String s) {
        return MessageBuilder.ofString(s);
    }

    @Override
    public Message newMessageInstance(List<String> list) {
        Validate.notNull(list, "lines");

        return MessageBuilder.ofLines(list);
    }

    @Override
    public Message newMessageInstance(String key, String defaultLabel) {
        return MessageBuilder.ofCustomConfig(key, defaultLabel);
    }

    @Override
    public boolean registerAddon(BedwarsAddon addon) {
        // Checks run in this order and throw before anything is stored: disabled plugin, unstable
        // instance, illegal characters, reserved name.
        if (!addon.getPlugin().isEnabled())
            throw new IllegalStateException("Plugin is not enabled");

        // getName and getVersion are each called twice and must give equal results, and
        // getCommandsRoot must be null; an instance that fails any of these is rejected.
        if (!addon.getName().equals(addon.getName())
            || !addon.getVersion().equals(addon.getVersion())
            || addon.getCommandsRoot() != null)
            throw new IllegalStateException("Instance is not reliable, please use the default implementation instead");

        // check name
        final String name = addon.getName();

        if (!name.matches("^([a-zA-Z0-9\\_\\-])*$"))
            throw new IllegalStateException("Name may only contain a-Z, 0-9, _, -");

        // These names are compared ignoring case, so "Reload" is refused as well.
        if (name.equalsIgnoreCase("load")
            || name.equalsIgnoreCase("unload")
            || name.equalsIgnoreCase("enable")
            || name.equalsIgnoreCase("disable")
            || name.equalsIgnoreCase("info")
            || name.equalsIgnoreCase("reload")
            || name.equalsIgnoreCase("research"))
            throw new IllegalStateException("Name is already taken by system");

        // check if already registered
        final Optional<BedwarsAddon> existing = Registries.addons.find(addon.getName());

        // A duplicate name returns false without throwing; the message is logged only when the
        // stored addon is a different instance, so registering the same object again is silent.
        if (existing.isPresent()) {
            if (!existing.get().equals(addon))
                Logger.log("Failed to register \"" + name + "\" as there's already an addon with the same name registered");

            return false;
        }

        // check with event
        final AddonRegisterEvent event = new AddonRegisterEvent(addon);

        // Listeners can cancel the registration; nothing has been stored at this point, so false
        // is returned with no state changed.
        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled())
            return false;

        // continue with the registering
        Registries.addons.store(addon.getName(), addon);

        // add a cleanup task that unregisters the plugin's addons, unless there already is one
        final Optional<Collection<Runnable>> existingCleanup = Registries.pluginCleanups.find(addon.getPlugin());

        // At most one AddonUnloadTask is kept per plugin, since a single task unregisters every
        // addon of that plugin.
        if (!existingCleanup.isPresent()
            || existingCleanup.get().stream().noneMatch(it -> it instanceof AddonUnloadTask))
            ConfigUtil.addPluginRunnable(addon.getPlugin(), new AddonUnloadTask(addon.getPlugin()));

        return true;
    }

    @Override
    public boolean unregisterAddon(BedwarsAddon addon) {
        // Removes the entry only when this exact instance is stored under its name; an unknown or
        // different instance returns false and nothing else is touched.
        if (!Registries.addons.removeEntry(addon.getName(), addon))
            return false;

        // check if there's any other addon from the same plugin, if not, remove the AddonUnloadTask
        if (BedwarsAPI.getAddonAPI().getByPlugin(addon.getPlugin()).length == 0) {
            final Optional<Collection<Runnable>> cleanupTasks = Registries.pluginCleanups.find(addon.getPlugin());

            if (cleanupTasks.isPresent()) {
                cleanupTasks.get().stream()
                    .filter(it -> it instanceof AddonUnloadTask)
                    .findAny()
                    .ifPresent(it -> {
                        ConfigUtil.removePluginRunnable(addon.getPlugin(), it);
                    });
            }
        }

        // remove command
        final CommandsCollection collection = BedwarsAPI.getRootCommandsCollection();
        final SubCommand existingAddonCollection = BedwarsAPI.getRootCommandsCollection().getCommand("addon", false);

        // The addon's subcommand is looked up only when the root "addon" entry is a
        // CommandsCollection; any other kind of entry is left alone here.
        if (existingAddonCollection != null && existingAddonCollection instanceof CommandsCollection) {
            final SubCommand addonCommand = ((CommandsCollection) existingAddonCollection).getCommand(addon.getName());

            if (addonCommand != null)
                ((CommandsCollection) existingAddonCollection).removeCommand(addonCommand);
        }

        // Completed
        Bukkit.getPluginManager().callEvent(new AddonUnregisterEvent(addon));

        return true;
    }

    @Override
    public boolean isRegisteredAddon(BedwarsAddon addon) {
        return Registries.addons.holdsValue(addon.getName(), addon);
    }

    @Override
    public File getAddonDataFolder(BedwarsAddon addon) {
        // Only builds the path addons folder plus addon name; the directory is not created here.
        return new File(DataFiles.addonsFolder, addon.getName());
    }

    @Override
    public CommandsCollection getAddonCommandsCollection(BedwarsAddon addon) {
        // Returns null for an addon that is not registered as this exact instance.
        if (!Registries.addons.holdsValue(addon.getName(), addon))
            return null;

        final CommandsCollection collection;
        final SubCommand existingAddonCollection = BedwarsAPI.getRootCommandsCollection().getCommand("addon", false);

        // Makes sure the root holds an "addon" CommandsCollection: an existing one is reused, a
        // missing one is created, and a plain subcommand with that name is removed and replaced.
        if (existingAddonCollection == null || existingAddonCollection instanceof CommandsCollection)
            collection = existingAddonCollection != null
                ? (CommandsCollection) existingAddonCollection
                : BedwarsAPI.getRootCommandsCollection().addCommandsCollection("addon");
        else {
            BedwarsAPI.getRootCommandsCollection().removeCommand(existingAddonCollection);
            collection = BedwarsAPI.getRootCommandsCollection().addCommandsCollection("addon");
        }

        // Any earlier collection for this addon is removed first, so each call returns a new,
        // empty collection and commands added before are dropped.
        final SubCommand existingCollection = collection.getCommand(addon.getName());

        if (existingCollection != null)
            existingCollection.getParent().removeCommand(existingCollection);

        return collection.addCommandsCollection(addon.getName());
    }

    @Override
    public Inventory open(AnvilGUI gui, Player player) {
        // Opens the anvil through the version-specific NMS handler, then records the gui as the
        // player's OPEN_GUI metadata.
        final Inventory inv = ServerVersion.getNms().openAnvilGui(gui, player);

        // add metadata
        ServiceRegistry.playerMetadata.set(player,
            PlayerAction.MetadataKey.OPEN_GUI,
            gui);

        return inv;
    }

    @Override
    public void open(VillagerGUI gui, Player player) {
        ServerVersion.getNms().openVillagerGui(gui, player);

        // add metadata
        ServiceRegistry.playerMetadata.set(player,
            PlayerAction.MetadataKey.OPEN_GUI,
            gui);
    }

    @Override
    public void open(ChestGUI gui, Player player) {
        // add metadata
        ServiceRegistry.playerMetadata.set(player,
            PlayerAction.MetadataKey.OPEN_GUI,
            gui);
    }

    @Override
    public void removeSpecialItemUseSession(SpecialItemUseSession session) {
        final Arena arena = session.getEvent().getArena();

        // Assumes the arena's native object is an Arena2; any other type throws
        // ClassCastException.
        final Arena2 arena2 = (Arena2) arena.getNative();

        arena2.getSpecialItemSessions().remove(session);
    }

    @Override
    public boolean takeItemSpecialItemUseSession(SpecialItemUseSession session) {
        // Events that do not take the item count as success without touching the inventory.
        if (!session.getEvent().isTakingItem())
            return true;

        final Player player = session.getEvent().getPlayer();
        final SpecialItem item = session.getEvent().getSpecialItem();

        final PlayerInventory inv = player.getInventory();

        // remove held item
        final int slot = inv.getHeldItemSlot();
        final ItemStack handStack = inv.getItem(slot);

        // The held stack is tried first: one is subtracted, and a stack that drops to 0 clears the
        // slot, e.g. amount 1 becomes 0 and the slot is set to null. Only when the held item does
        // not match is the rest of the inventory searched.
        if (handStack != null && item.isSpecialItem(handStack)) {
            handStack.setAmount(handStack.getAmount() - 1);

            inv.setItem(slot, handStack.getAmount() >= 1 ? handStack : null);

            return true;
        }

        // True only when takeMatchingItems returns 0.
        return (BukkitLookup.takeMatchingItems(player, (Predicate<ItemStack>) stack -> item.isSpecialItem(stack), 1) == 0);
    }

    public void validateApiSetup() {
        // Set before the checks, so the instance is published even when a check fails.
        BedwarsAPILayer.INSTANCE = this;

        // Every failure, including the SecurityExceptions thrown below, is caught and only
        // printed, so it never reaches the caller; the first null found skips all remaining
        // checks.
        try {
            // validate achievements
            for (Field field : DefaultPlayerAchievement.class.getFields()) {
                if (field.get(null) == null)
                    throw new SecurityException("Missed achievement " + field.getName());
            }

            // validate stat sets
            for (Field field : DefaultPlayerStatSet.class.getFields()) {
                if (field.get(null) == null)
                    throw new SecurityException("Missed stat set " + field.getName());
            }

            // validate teams
            for (Team team : Team.VALUES) {
                // setAccessible lets each team's wrapper field be read even when it is not public.
                final Field field = Team.class.getDeclaredField("wrapper");

                field.setAccessible(true);

                if (field.get(team) == null)
                    throw new SecurityException("Missed team " + team);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public @Nullable WorldStorage getWorldStorage(World world) {
        Validate.notNull(world, "world");

        return WorldUtil.get(world);
    }

    @Override
    public void onReady(Runnable runnable) {
        Validate.notNull(runnable, "runnable");

        // A task passed before configs load is deferred rather than run, so callers cannot assume
        // it has run when this returns.
        if (ConfigManager2.isConfigsLoaded())
            runnable.run();
        else
            ConfigManager2.getPendingTasks().add(runnable);
    }

    @Override
    public void playSound(Player player, String soundName) {
        Validate.notNull(player, "player");
        Validate.notNull(soundName, "soundName");

        final SoundEffects.SoundEntry sound = SoundEffects.byName(soundName);

        // An unknown sound name is ignored silently rather than reported.
        if (sound != null)
            sound.getSound()
                .play(player);
    }

    @Override
    public void playSound(Location location, String soundName) {
        Validate.notNull(location, "location");
        Validate.notNull(soundName, "soundName");

        final SoundEffects.SoundEntry sound = SoundEffects.byName(soundName);

        if (sound != null)
            sound.getSound()
                .play(location);
    }

    @Override
    public MigrationProcess initMigrationProcess(MigrationProcess.Origin origin) {
        Validate.notNull(origin, "origin");

        return PlayerProcess.create(origin);
    }

    @Override
    public MigrationProcess[] getRunningMigrationProcesses() {
        // Copies the running processes into a new array, so later changes to the collection are
        // not reflected in it.
        return ConfigUtil.MIGRATION_PROCESSES.stream()
            .toArray(MigrationProcess[]::new);
    }

    @Override
    public @Nullable PersistentBlockData blockDataParse(String str) {
        Validate.notNull(str, "str");

        // Handlers reporting version 12 or lower use MaterialBlockData, newer ones use
        // BlockDataWrapper; the two methods below make the same split.
        if (ServerVersion.getCurrentHandler().getVersion() <= 12)
            return MaterialBlockData.fromString(str);
        else
            return BlockDataWrapper.parse(str);
    }

    @Override
    public PersistentBlockData blockDataFromBlock(Block block) {
        Validate.notNull(block, "block");

        if (ServerVersion.getCurrentHandler().getVersion() <= 12)
            return MaterialBlockData.fromBlock(block);
        else
            return BlockDataWrapper.fromBlock(block);
    }

    @Override
    public PersistentBlockData blockDataFromMaterial(Material material) {
        Validate.notNull(material, "material");

        if (ServerVersion.getCurrentHandler().getVersion() <= 12)
            return new MaterialBlockData(material);
        else
            return BlockDataWrapper.fromMaterial(material);
    }

    @Override
    public boolean isApplicable(TeamEnchantment.Target target, ItemStack item) {
        // An item with no ItemKind.ITEM mapping is not applicable to any target.
        final MaterialMapping mapping = MaterialMapping.findByMaterial(item.getType(), ItemKind.ITEM);

        if (mapping == null)
            return false;

        switch (target) {
            case SWORD:
                return mapping.isSword();
            case AXE:
                return mapping.isAxe();
            case PICKAXE:
                return mapping.isPickaxe();
            case ARMOR:
                return mapping.isArmor();
            case MACE:
                // MACE is matched by identity with one mapping instead of by a category check.
                return mapping == MaterialMapping.MACE;
            default:
                // A Target constant not handled above throws instead of returning false.
                throw new IllegalArgumentException("Missing implementation for " + target);
        }
    }

    @Override
    public ClassLoader getOriginalClassLoader() {
        return MBedwars.instance.getPluginClassLoader();
    }

    @Override
    public boolean isActive(Hook hook) {
        // Plugin hooks are judged by the hook manager's state for their type; any other hook
        // counts as active only while it is in HookAPI's hook list.
        if (hook instanceof PluginHookBase) {
            final HookType type = ((PluginHookBase) hook).getType();

            return ServiceRegistry.hookManager.isActive(type);
        } else
            return HookAPI.get().getHooks().contains(hook);
    }

    @Override
    public void setPersistentStorage(Arena arena, ArenaPersistentStorage storage) {
        Validate.notNull(arena, "arena");
        Validate.notNull(storage, "storage");

        // An identity comparison: the storage must belong to this very arena object, not merely an
        // equal one.
        Validate.isTrue(arena == storage.getArena().getLocal(), "arena of storage and passed arena do not match");

        ((ArenaApiAdapter) arena).setPersistentStorage(storage);
    }

    /**
     * Cleanup runnable that registerAddon adds once per plugin; when run, it unregisters every
     * addon that plugin still has.
     */
    @RequiredArgsConstructor
    static class AddonUnloadTask implements Runnable {

        private final Plugin plugin;

        @Override
        public void run() {
            // Takes an array snapshot first, so unregistering addons inside the loop does not
            // change what is being iterated.
            final BedwarsAddon[] addons = BedwarsAPI.getAddonAPI().getByPlugin(this.plugin);

            for (final BedwarsAddon addon: addons)
                addon.unregister();
        }
    }
}
