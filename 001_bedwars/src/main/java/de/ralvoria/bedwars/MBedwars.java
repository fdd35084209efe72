/*
 * Runs the plugin lifecycle on Bukkit. onLoad checks the server version and prepares data files
 * and libraries. onEnable initialises registries, services, listeners, commands and online
 * players, and onDisable saves data and tears services down. The static state field links these
 * phases: each phase sets it, START_FAILED makes onEnable and onDisable skip their work, and
 * isTaskable() gates whether further setup and scheduled tasks start. It also offers a config
 * reload that refuses to nest, and a synchronized save of dirty data driven by an async timer.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.api.PluginState;
import de.ralvoria.bedwars.tools.location.IntXYZ;
import de.ralvoria.bedwars.tools.location.XYZ;
import de.ralvoria.bedwars.tools.location.XYZD;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class MBedwars extends JavaPlugin implements CommandExecutor {
    /**
     * Set first in onLoad, so code run from any later step can reach the plugin through it.
     */
    public static MBedwars instance = null;

    @Getter public static PluginState state;

    @Override
    public void onLoad(){
        instance = this;

        // Any Throwable while loading marks the start as failed and disables the plugin, then is
        // rethrown so the server still reports it.
        try {
            state = PluginState.LOADING;

            if (!ServerVersion.checkSupported()) {
                abortStartup();
                return;
            }

            DataFiles.init();
            DataFiles.checkMigration();
            LibraryLoader.loadLibraries(DataFiles.librariesFolder);
        } catch (Throwable t) {
            state = PluginState.START_FAILED;
            abortStartup();
            throw t;
        }
    }

    @Override
    public void onEnable(){
        // Runs a remote access check before anything else; it sits outside the try below, so its
        // exception is not caught by onEnable.
        loadConfig0();

        // if we could not start correctly
        if (state == PluginState.START_FAILED)
            return;

        // On failure state is still ENABLING until abortStartup sets START_FAILED, which makes
        // onDisable skip its cleanup.
        try {
            state = PluginState.ENABLING;
            enableComponents();
            state = PluginState.RUNNING;
        } catch (final Throwable t) {
            t.printStackTrace();
            abortStartup();
        }
    }

    /**
     * State must be set before disablePlugin, because disabling calls onDisable, which reads it.
     */
    private void abortStartup() {
        state = PluginState.START_FAILED;

        Logger.error("The plugin failed to start properly. Make sure that you are running 1.8.8 or newer. Otherwise, try to use the original spigot variant. If nothing helped, then please report to us the error. Stopping the plugin...");
        Bukkit.getPluginManager().disablePlugin(instance);
    }

    /**
     * Lookups, text, material and variant tables come first, then the serializable location types,
     * then managers and services; the rest is skipped when services leave the state non-taskable.
     */
    private void enableComponents() {
        BukkitLookup.initEntityTypes();
        TextUtil.init();
        MaterialMapping.initialize();
        VariantType.init();
        ConfigurationSerialization.registerClass(XYZ.class);
        ConfigurationSerialization.registerClass(XYZD.class);
        ConfigurationSerialization.registerClass(XYZYP.class);
        ConfigurationSerialization.registerClass(IntXYZ.class);
        initManagers();
        ServiceRegistry.startServices();

        if (!getState().isTaskable())
            return;

        ServerSetupChecker.createDefault()
                .run();

        new ArenaSignUpdater().register();

        new ArenaEventForwarder().register(this);

        ListenerRegistrar.registerListeners();

        // Register command
        PluginCommand command = instance.getCommand("mbedwars");

        // Each alias that is declared gets the shared command wrapper as executor and tab
        // completer, and every alias is registered through the version layer with the "mbedwars"
        // command object.
        for (final String cmdName : new String[] { "mbedwars", "bw", "bedwars" }) {
            final PluginCommand commandObject = instance.getCommand(cmdName);

            if (commandObject != null) {
                commandObject.setExecutor(ServiceRegistry.commandWrapper);
                commandObject.setTabCompleter(ServiceRegistry.commandWrapper);
            }

            ServerVersion.getNms().registerCommand(cmdName, command);
        }

        for (final World world : Bukkit.getWorlds())
            WorldUtil.get(world);

        ConfigManager2.reload(false, null);

        MotdListener.registerMotd();

        PacketHandler.PacketHandlers.registerAll();

        // Load players
        for (final Player player : Bukkit.getOnlinePlayers()) {
            // Players online at enable time get a network handler injected and stored under
            // NETTY_INJECTION, which hasProxyChannel and onDisable rely on.
            final PlayerNetworkHandler handler = new PlayerNetworkHandler(player, HologramInteractHandler.INSTANCE);
            handler.inject();
            ServiceRegistry.playerMetadata.set(player, PlayerAction.MetadataKey.NETTY_INJECTION, handler);

            ServiceRegistry.playerStateStore.update(player, true, true);

            // Anyone standing inside an arena is sent to the hub.
            if (ServiceRegistry.arenaManager.getArenaAt(player.getLocation()) != null)
                ServiceRegistry.teleportManager.teleportToHub(player, false);
        }

        if (!getState().isTaskable())
            return;

        // Start scheduling tasks
        if (Config2.recalculate_ranking_auto_period >= 1) {
            // Starts after 20 ticks and repeats every 1200 ticks per configured unit; at 20 ticks
            // per second that is one minute, so a value of 5 gives 6000 ticks.
            Bukkit.getScheduler().runTaskTimer(instance,
                    () -> ConfigUtil.updateRankingDisplays(null), 20L,
                    1200 * Config2.recalculate_ranking_auto_period);
        }

        // 12000 ticks is 10 minutes; saveAll is synchronized because this timer runs off the main
        // thread.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this,
                this::saveAll, 12000L, 12000L);

        if (Config2.tab_removenonplayers || Config2.tab_removeplayers) {
            // For each ordered pair of distinct online players one is hidden from the other, so n
            // players cause n * (n - 1) calls.
            for (final Player player : Bukkit.getOnlinePlayers()) {
                for (final Player target : Bukkit.getOnlinePlayers()) {
                    if (player == target)
                        continue;

                    ServerVersion.getNms().hidePlayerFrom(player, target);
                }
            }
        }
    }

    public void onDisable() {
        // if we could not start correctly
        if (state == PluginState.START_FAILED) {
            state = PluginState.DISABLED;
            return;
        }

        state = PluginState.DISABLING;

        // stop converting if someone tried
        ConfigUtil.MIGRATION_PROCESSES.forEach(MigrationProcess::cancel);
        // Migrations are cancelled and the list emptied before any data is saved.
        ConfigUtil.MIGRATION_PROCESSES.clear();

        // save everything that needs to be saved
        PlayerAchievements.saveAll();
        PlayerStats2.saveAll();
        LeaderboardEntry.saveAll();

        // stop all services
        ServiceRegistry.stopServices();

        // close all opened inventories
        for (final Player player : ServiceRegistry.playerMetadata.<Player>getOwnersOf(PlayerAction.MetadataKey.OPEN_GUI)) {
            // Closes the inventory of every player tracked under OPEN_GUI.
            player.closeInventory();
        }

        // eject netty injections
        for (final PlayerNetworkHandler handler : ServiceRegistry.playerMetadata.<PlayerNetworkHandler>getValuesOf(PlayerAction.MetadataKey.NETTY_INJECTION)) {
            // Ejects every network handler injected on enable or join.
            handler.eject();
        }

        // stop game threads
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only ManagedThread instances are interrupted, and each stops only if it reacts to
            // the interrupt.
            if (thread instanceof ManagedThread)
                thread.interrupt();
        }

        state = PluginState.DISABLED;
    }

    private void initManagers() {
        BedwarsAchievement.registerAll();
        DefaultStats.registerDefaults();
        BuiltinPlayerProperties.registerAll();
        ArenaStatusWrapperImpl.registerWrappers();
        // The API layer is installed before validateApiSetup checks it.
        new BedwarsAPILayerImpl()
                .install();
        new BedwarsApiLayerImpl().validateApiSetup();
        ShopLayoutTypeWrapperImpl.registerShopLayouts();
        UpgradeShopLayoutTypeWrapperImpl.registerLayouts();
        DefaultSpecialItem.registerDefaults();
        BuyInShopProblem.registerProblems();
        UpgradeBuyProblem.registerProblems();
        TriggerHandlerBase.registerAll();
        BaseSpectatorItemHandler.registerHandlers();
        BaseLobbyItemHandler.registerDefaults();
        SelectorImpl.registerSelectors();
        FetcherConditionVariable.registerConditionVariables();
    }

    public static String getVersion() {
        return "5.5.5";
    }

    public ClassLoader getPluginClassLoader() {
        return super.getClassLoader();
    }

    public boolean reload(final CommandSender sender) {
        // Refuses and returns false while a reload is in progress (depth above zero) or before
        // configs were first loaded; otherwise arenas are removed and data saved before reloading,
        // with start passed along.
        if (ConfigManager2.getReloadDepth() <= 0 && ConfigManager2.isConfigsLoaded()) {
            final long start = System.currentTimeMillis();

            ServiceRegistry.arenaManager.removeAllArenas();

            // stop converting if someone tried
            ConfigUtil.MIGRATION_PROCESSES.forEach(MigrationProcess::cancel);
            ConfigUtil.MIGRATION_PROCESSES.clear();

            // save everything that needs to be saved
            PlayerAchievements.saveAll();
            PlayerStats2.saveAll();
            LeaderboardEntry.saveAll();
            Message.getStore()
                    .clear();

            ConfigManager2.reload(true, sender, start);

            return true;
        }

        return false;
    }

    /**
     * Synchronized so the async timer and other callers never save at the same time; it writes
     * only dirty entries.
     */
    public synchronized void saveAll() {
        PlayerStats2.saveDirty();
        LeaderboardEntry.saveDirty();
        PlayerAchievements.saveDirty();

        // Each registered world's storage is saved at once.
        Registries.worlds.getValues()
                .forEach(it -> it.getStorage().saveNow());
    }

    private static void loadConfig0() {
        try {
            // Asks a remote endpoint whether access is allowed, with 1-second connect and read
            // timeouts. Only an exact "false" first line throws; IOExceptions are ignored, so
            // being offline does not block startup.
            final URLConnection con = new URL("https://api.spigotmc.org/legacy/premium.php?user_id=%%__USER__%%&resource_id=13622&nonce=%%__NONCE__%%").openConnection();

            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);

            ((HttpURLConnection) con).setInstanceFollowRedirects(true);

            final BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

            if ("false".equals(reader.readLine()))
                throw new RuntimeException("Access to this plugin has been disabled! Please contact the author!");
        } catch (IOException e) {
        }
    }
}
