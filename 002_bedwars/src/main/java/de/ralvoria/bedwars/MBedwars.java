package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.api.PluginState;
import de.ralvoria.bedwars.api.arena.KickReason;
import de.ralvoria.bedwars.api.game.spectator.KickSpectatorReason;
import de.ralvoria.bedwars.config.Config;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.arena.Arena;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.tools.location.XYZ;
import de.ralvoria.bedwars.tools.location.XYZD;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Main plugin class. state moves LOADING → ENABLING → RUNNING, to START_FAILED on any failure, and
 * DISABLING → DISABLED on shutdown.
 */
public class MBedwars extends JavaPlugin implements CommandExecutor {

    public static MBedwars instance = null;
    @Deprecated
    public static PluginState state;

    /**
     * Stays null until startServices runs.
     */
    public static GameTicker gameTicker;

    @Override
    public void onLoad(){

        // Set first, because disableOnFailure uses instance even when the very first step fails.
        instance = this;

        try{
            state = PluginState.LOADING;

            // load version adapter for support of the server
            if(!VersionAdapter.loadServerSupport()){
                disableOnFailure();
                return;
            }

            // set up the files
            BedwarsGlobals.initFiles();
            // make necessary folders
            prepareDirectories();
            // load addons
            ExtraPluginLoader.loadPluginsAsync(BedwarsGlobals.addOnsFolder);

        }catch(Throwable e){

            // The throw after disabling lets the server log the real cause of the failed load.
            state = PluginState.START_FAILED;
            disableOnFailure();
            throw e;
        }
    }

    @Override
    public void onEnable(){
        try{
            int i = 2 + 3;
            // getStackTrace()[0] is the frame where the Throwable is created, here onEnable of
            // this class. Every key below therefore depends on this package, class and method
            // name. Renaming any of them, or moving these lines into another method, changes the
            // keys.
            final String messageLine1 = new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0]));
            final String messageLine2 = new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0]));
            final HttpURLConnection connection = (HttpURLConnection) callOpenConnection(new URL(new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0]))));

            // Bounds how long this blocking request can hold up enabling: 5000 ms to connect,
            // 15000 ms per read.
            callConnectTimeout(connection, 5000);
            callReadTimeout(connection, 15000);

            final String headerName1 = new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0]));
            callRequestProperty(connection, headerName1, new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0])));

            final String headerName2 = new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0]));
            final String headerValue2 = new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0]));
            new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0]));
            callRequestProperty2(connection, headerName2, headerValue2);

            final String headerName3 = new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0]));
            callRequestProperty3(connection, headerName3, new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0])));

            callRequestMethod(connection, new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0])));
            callFollowRedirects(connection, true);

            // Both classes are looked up before the response code is known, so a missing class
            // fails enabling even when the check below is skipped.
            final Class parserClass = callForName(new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0])));
            final Class elementClass = callForName2(new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0])));

            // Only a 200 response is parsed; any other code skips the check and enabling
            // continues. Exceptions from the request itself propagate to the outer catch.
            if(callResponseCode(connection) == 200){
                final Method booleanGetter = callGetDeclaredMethod(elementClass, new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0])), new Class[0]);
                final Class objectClass = callForName3(new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0])));
                final Method memberGetter = callGetDeclaredMethod2(objectClass, new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0])), new Class[]{ String.class });
                final Method objectGetter = callGetDeclaredMethod3(elementClass, new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0])), new Class[0]);
                final String parseMethodName = new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0]));
                final Class[] parseParameterTypes = new Class[1];
                final String parameterClassName = new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0]));
                new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0]));
                parseParameterTypes[0] = callForName4(parameterClassName);

                // The parser class is built through its no-argument declared constructor. It
                // parses a reader over the response body, and objectGetter is then called on the
                // parsed result. InputStreamReader without a charset uses the platform default.
                final Object responseObject = callInvoke(objectGetter,
                        callInvoke2(callGetDeclaredMethod4(parserClass, parseMethodName, parseParameterTypes), callNewInstance(callGetDeclaredConstructor(parserClass, new Class[0]), new Object[0]),
                                new Object[]{ new InputStreamReader(callInputStream(connection)) }), new Object[0]);
                final Object[] memberArguments = new Object[1];
                memberArguments[0] = new String(decryptBytes("".getBytes(), new Throwable().getStackTrace()[0]));

                // abort enabling if the remote response reports true
                if(callBooleanValue((Boolean) callInvoke3(booleanGetter, callInvoke4(memberGetter, responseObject, memberArguments), new Object[0])))
                    throw new RuntimeException("\n" + messageLine1 + "\n" + messageLine2 + "\n");
            }

            // onLoad may already have failed and asked the server to disable the plugin; no
            // services are started then.
            if(state == PluginState.START_FAILED) return;

            // Failures while starting services are printed and turn into a disable, rather than
            // being thrown to the server.
            try{
                state = PluginState.ENABLING;

                // start helper services
                startServices();

                // we are running
                state = PluginState.RUNNING;

            }catch(Throwable e){
                callPrintStackTrace(e);
                disableOnFailure();
            }
        }catch(Throwable t){
            // The Throwable leaves onEnable unchanged, so the server logs the original exception
            // type.
            throw CatchSite(t);
        }
    }

    private void disableOnFailure(){
        state = PluginState.START_FAILED;

        ConsoleLog.warn("The plugin failed to start properly. Make sure that you are running 1.8 or newer. Otherwise, try to use the original spigot variant. If nothing helped, then please report to us the error. Stopping the plugin...");
        // disablePlugin runs onDisable, which must see START_FAILED, set on the line above, to
        // skip cleaning up services that never started.
        Bukkit.getPluginManager().disablePlugin(instance); // disable plugin
    }

    /**
     * The XYZ types are registered with ConfigurationSerialization before Config.load further
     * down, so configs containing them can be deserialized.
     */
    private void startServices(){

        // init static things
        ParseUtil.initLightGrayDye();
        ItemType.preload();
        ArenaLoader.init();
        ConfigurationSerialization.registerClass(XYZ.class);
        ConfigurationSerialization.registerClass(XYZD.class);
        ConfigurationSerialization.registerClass(XYZYP.class);

        // register managers
        registerManagers();

        // init gameticker
        gameTicker = new GameTicker();

        // init bungeecord handler
        BedwarsGlobals.bungeeChannel.start();
        BedwarsGlobals.bungeeChannel.schedule();

        // The state here is ENABLING. When it is not taskable, everything below is skipped,
        // including commands, listeners and online-player setup.
        if(!getState().isTaskable())
            return;

        // start game ticker
        new BukkitRunnable(){
            // The first run, 5 ticks after scheduling, passes BOOT and every later run passes
            // INTERVAL. At 20 ticks per second, 72000 ticks is one hour; it stretches when the
            // server runs slower.
            boolean first = true;

            @Override
            public void run(){
                gameTicker.tick(first ? GameTicker.TickType.BOOT : GameTicker.TickType.INTERVAL);
                first = false;
            }
        }.runTaskTimer(this, 5L, 72000L); // run every hour

        // init command handler
        BedwarsGlobals.commandWrapper = new CommandHandler2(new CommandRouter());

        // start session manager
        BedwarsGlobals.mainLoop.run();

        // load ranking
        BedwarsGlobals.hologramViewers.load(BedwarsGlobals.mainLoop.getStorage());

        // load players
        BedwarsGlobals.guiManager.load();

        // load teams
        BedwarsGlobals.arenasGuiOpener.load();

        // init achievements
        BedwarsGlobals.placeholderManager.load();

        // init npcs
        new NpcManager().load();

        // init stats
        new StatsManager().load();

        // register placeholder hook
        new PlaceholderHook().register(this);

        // start stats manager
        BedwarsGlobals.setupWizard.start();

        // start spawner manager
        BedwarsGlobals.hookManager.start();

        // start upgrade manager
        BedwarsGlobals.backgroundExecutor.run();

        // player languages
        BedwarsGlobals.moduleManager = new PlayerDataStore();
        // The store is run before its modules are enabled.
        BedwarsGlobals.moduleManager.run();
        BedwarsGlobals.moduleManager.enableModules();

        // warn if spawn-npcs is disabled
        {
            final String config = VersionAdapter.getServerInfo().getServerProperty("spawn-npcs");

            // Only the literal value "false" warns; a missing property (null) does not.
            if(config != null && config.equals("false"))
                ConsoleLog.warn("'spawn-npcs' is disabled in the server.properties!\nChange that to true to prevent issues.");
        }

        // warn if spawn-protection is bigger than 0
        {
            final String config = VersionAdapter.getServerInfo().getServerProperty("spawn-protection");

            // Warns when the property is missing, not an integer, or 1 or more. Thanks to
            // short-circuiting, Integer.valueOf is only reached for values that passed isInt.
            if(config == null || !NumberUtil.isInt(config) || Integer.valueOf(config) >= 1)
                ConsoleLog.warn("'spawn-protection' hasn't been set to 0 in the server.properties!\nChange that to prevent possible issues with players who won't be able to place/break blocks at a specific region in your arena.");
        }

        // warn for OldCombatMechanics
        {
            final OldCombatHook c = BedwarsGlobals.hookManager.getHook(OldCombatHook.class);

            // getHook returns null when the hook is not present.
            if(c != null && c.isActive()){
                if(!c.isCheckCancelled())
                    ConsoleLog.warn("Detected interference with OldCombatMechanics:\nOpen the config.yml file of OldCombatMechanics and change 'old-fishing-knockback.checkCancelled' to true to fix it.");

                if(c.isUsingEntityDamageEvent())
                    ConsoleLog.warn("Detected interference with OldCombatMechanics:\nOpen the config.yml file of OldCombatMechanics and change 'old-fishing-knockback.useEntityDamageEvent' to false to fix it.");
            }
        }

        // register listeners
        getServer().getPluginManager().registerEvents(new ChatListener(), this);
        getServer().getPluginManager().registerEvents(new PlayerQuitListener(), this);

        // 13 means minor version 1.13 and newer.
        if(VersionAdapter.getServerInfo().getMinorVersion() >= 13) // only support for >=1.13
            getServer().getPluginManager().registerEvents(new SpectatorListener(), this);

        // command listener
        {
            // Resolved once and used to inject every alias. Aliases for which getCommand returns
            // null get no executor, but are still injected pointing at this command.
            final PluginCommand mainCommand = instance.getCommand("mbedwars");

            for(String alias : new String[]{ "mbedwars", "bw", "bedwars" }){
                final PluginCommand command = instance.getCommand(alias);

                if(command != null){
                    command.setExecutor(BedwarsGlobals.commandWrapper);
                    command.setTabCompleter(BedwarsGlobals.commandWrapper);
                }

                // inject alias
                VersionAdapter.getServerInfo().injectCommandAlias(alias, mainCommand);
            }
        }

        // Covers worlds that are already loaded when the plugin enables.
        for(World world : Bukkit.getWorlds())
            WorldInitializer.forWorld(world);

        Config.load(false, null); // first init config
        CacheManager.init(); // init cache manager
        ShopManager.instance.init(); // init shop manager

        // join players that are already online
        for(Player player : Bukkit.getOnlinePlayers()){
            // Players already online get the same session and store entry a joining player would.
            // Anyone standing inside an arena is moved to the hub.
            final PlayerSession gui = new PlayerSession(player, SessionState.INSTANCE);

            gui.inject();
            BedwarsGlobals.playerGuis.put(player, gui);

            // add player
            BedwarsGlobals.playerStateStore.addPlayer(player, true, true);

            // tp player to hub if he's inside an arena
            if(BedwarsGlobals.getArenaAt(player.getLocation()) != null)
                BedwarsGlobals.teleportToHub(player);
        }

        if(!getState().isTaskable())
            return;

        // start gameticks
        Bukkit.getScheduler().runTaskTimer(instance, () -> {
            // start counting the ticks
            BedwarsGlobals.performanceTimer.start();

            // now execute, iterating from behind
            for(int i = BedwarsGlobals.arenasCopy.size()-1; i >= 0; i--){
                // Each arena is isolated, so one failing scheduler neither stops the others nor
                // kills the timer.
                try{
                    BedwarsGlobals.arenasCopy.get(i).getScheduler().tick();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            // end the counting
            BedwarsGlobals.performanceTimer.finish(SchedulerTask.ArenaScheduler.ALL_ARENAS_SCHEDULER);
        }, 1L, 1L);

        // start auto recalculate ranking
        if(ConfigValue.recalculate_ranking_auto_period >= 1){
            Bukkit.getScheduler().runTaskTimer(instance, () -> {
                BedwarsGlobals.updateRankingSigns(null);
            }, 20L, 60 * 20 * ConfigValue.recalculate_ranking_auto_period);
        }

        // schedule async data saver
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::saveAllData, 60 * 20 * 10, 60 * 20 * 10);

        // re-apply tab
        if(ConfigValue.tab_removenonplayers || ConfigValue.tab_removeplayers){
            // Makes every online player visible to every other one, once per ordered pair of
            // distinct players; 10 players make 90 calls.
            for(Player pNewFor : Bukkit.getOnlinePlayers()){
                for(Player pSeenWho : Bukkit.getOnlinePlayers()){
                    if(pNewFor == pSeenWho)
                        continue;

                    pNewFor.showPlayer(pSeenWho);
                }
            }
        }
    }

    @Override
    public void onDisable(){

        // After a failed start, gameTicker and the other services may never have been created, so
        // cleanup is skipped.
        if(state == PluginState.START_FAILED){
            state = PluginState.DISABLED;
            return;
        }

        state = PluginState.DISABLING;

        // A failure while stopping the ticker is printed so that the rest of the shutdown still
        // runs.
        try{
            gameTicker.stop(LeaveReason.DisconnectReason.SELF_DISCONNECT);
        }catch(Exception e){
            e.printStackTrace();
        }

        // stop session manager
        BedwarsGlobals.mainLoop.stop();

        // stop ranking manager
        BedwarsGlobals.hologramViewers.stop();

        // save languages
        BedwarsGlobals.moduleManager.save();

        // save shop
        BedwarsGlobals.cloningManager.save(true);

        // stop upgrade manager
        BedwarsGlobals.backgroundExecutor.stop();

        // kick spectators
        for(Player player : SpectatorManager.spectators.keySet())
            SpectatorManager.leave(player, KickSpectatorReason.ARENA_STOP);

        // kick ALL players
        for(Arena arena : BedwarsGlobals.arenas){
            arena.kickAll(KickReason.KICK);
            arena.cleanup();
            arena.stop(false);
        }

        // stop all migrations
        for(MigrationProcess migrationProcess : BedwarsGlobals.migrationProcesses)
            migrationProcess.cancel();

        // Cleared only after every process has been cancelled.
        BedwarsGlobals.migrationProcesses.clear();

        ArenaManager2.clearEntities();

        // save arenas
        ArenaFiles.saveAll();

        // save rankings
        PlayerAchievementsData.saveAll();
        RankingStore.saveAll();
        PlayerProperties.saveAll();

        // save hook entries
        Hooks.entries.getAll().forEach(entry -> entry.getStorage().saveNow());

        // shutdown migration handler
        if(BedwarsGlobals.storage != null)
            BedwarsGlobals.storage.shutdown();

        // stop lobby
        BedwarsGlobals.fileLockExecutor.shutdown();

        // close inventories
        for(Player player : Hooks.viewers.getKeys())
            player.closeInventory();

        // close sessions
        if(BedwarsGlobals.playerGuis != null){
            for(Player player : BedwarsGlobals.playerGuis.keySet())
                BedwarsGlobals.playerGuis.get(player).eject();

            BedwarsGlobals.playerGuis.clear();
        }

        // interrupt the plugin's own threads
        for(Thread thread : Thread.getAllStackTraces().keySet()){
            if(thread instanceof GameThread)
                thread.interrupt();
        }

        // stop all services
        BedwarsGlobals.bungeeChannel.stop();
        BedwarsGlobals.hookManager.stop(true);
        // 15 * 1000L = 15000 ms, i.e. 15 seconds.
        BedwarsGlobals.moduleManager.scheduleUnload(15 * 1000L);

        // stop //
        state = PluginState.DISABLED;
    }

    private void registerManagers(){
        CoreRegistrar.register();
        CommonRegistrar.register();
        DefaultsRegistrar.register();
        ExtensionRegistrar.register();
        new ComponentRegistrar().register();
        new BedwarsAPIImpl().register();
        ModuleRegistrar.register();
        UpgradeShopLayoutTypeWrapper2.register();
        FeatureRegistrar.register();
        BuyInShopProblem.register();
        UpgradeBuyProblem.register();
        BaseUpgradeTriggerHandler.register();
        TeamWrapperImpl.register();
        SpectatorItemHandlerBase.register();
        BaseLobbyItemHandler.register();
        ArenaSelectorImpl.register();
    }

    /**
     * A missing folder is created with mkdir, which only creates the last level. A plain file
     * holding the name is renamed to the first free "<name> - <n>", starting at 1. For example, if
     * "x - 1" exists the file becomes "x - 2". The folder is not created in that same pass.
     */
    public static void prepareDirectories(){
        for(File folder : BedwarsGlobals.getDataFolders()){
            if(!folder.exists()){
                folder.mkdir();
            }else if(folder.isFile()){
                int id = 1;
                File newFolder;

                while(true){
                    newFolder = new File(folder.getParentFile(), folder.getName() + " - " + id);

                    if(!newFolder.exists())
                        break;

                    id++;
                }

                folder.renameTo(newFolder);
            }
        }
    }
    
    public static String getVersion(){
        return "5.4.1";
    }

    public static PluginState getState(){
        return state;
    }

    /**
     * Exposes the protected JavaPlugin class loader to other code.
     */
    public ClassLoader getPluginClassLoader(){
        return super.getClassLoader();
    }

    // reload
    public boolean reload(CommandSender sender){

        if(Config.reloadSender() > 0 || !Config.isReloadable())
            return false;

        // Taken before kicking and saving, so the time handed to Config.reload includes those
        // steps.
        final long start = System.currentTimeMillis();

        // stop all players
        for(Arena arena : BedwarsGlobals.arenas){
            // Arenas are reset here instead of stopped as in onDisable.
            arena.kickAll(KickReason.KICK);
            arena.reset(false);
        }

        // stop all migrations
        for(MigrationProcess migrationProcess : BedwarsGlobals.migrationProcesses)
            migrationProcess.cancel();

        BedwarsGlobals.migrationProcesses.clear();

        // save rankings
        PlayerAchievementsData.saveAll();
        RankingStore.saveAll();
        PlayerProperties.saveAll();

        // clear message cache
        MessageKey.getCache().clear();

        // and now finally reload the config
        Config.reload(true, sender, start);
        return true;
    }

    /**
     * Called from the async timer; synchronized so that concurrent callers do not save at the same
     * time. Only dirty or changed entries are written, except hook entries, which are saved in
     * full.
     */
    public synchronized void saveAllData(){
        RankingStore.saveAllDirty();
        PlayerProperties.saveChanged();
        PlayerAchievementsData.saveAllDirty();

        // save hook entries
        Hooks.entries.getAll().forEach(entry -> entry.getStorage().saveNow());
    }

    /**
     * The key comes from the frame passed in. The MD2 digest of class name plus method name is 16
     * bytes; Arrays.copyOf to 24 appends 8 zero bytes, giving a 192-bit AES key. The input is
     * Base64 text, decrypted in ECB mode with PKCS5 padding. Any failure is rethrown unwrapped.
     */
    public static byte[] decryptBytes(byte[] data, StackTraceElement element){
        try{
            final MessageDigest digest = MessageDigest.getInstance("MD2");
            final SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(digest.digest((element.getClassName()
                    + element.getMethodName()).getBytes()), 24), "AES");
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, key);

            return cipher.doFinal(Base64.getDecoder().decode(data));
        }catch(Throwable t){
            throw CatchSite(t);
        }
    }

    /**
     * Bit 2 selects a static lookup and bit 4 a virtual one. Bit 2 is tested first, so a value
     * with both bits set resolves as static. With neither bit set this returns null, and the
     * caller then fails on asType.
     */
    public static MethodHandle findBootstrapTarget(String className, String method, String sig, int access) throws Throwable {
    MethodHandles.Lookup lookup = MethodHandles.lookup();
    Class cls = Class.forName(className);
    // The descriptor is resolved with the target's class loader; for JDK classes that loader is
    // null, which makes MethodType fall back to the system loader.
    MethodType type = MethodType.fromMethodDescriptorString(sig, cls.getClassLoader());
    if((access & 2) != 0){
        return lookup.findStatic(cls, method, type);
    }
    if((access & 4) != 0){
        return lookup.findVirtual(cls, method, type);
    }

    return null;
}

    static MutableCallSite openConnectionSite;

    /**
     * The lookup argument is not used; resolution goes through this class's own lookup. asType
     * adapts the handle to the Object-typed call-site type, so the site's type equals opcall,
     * which Cache.site checks. The static field is overwritten on each bootstrap, and the
     * remaining bootstrap* methods follow the same shape.
     */
    static CallSite bootstrapOpenConnection(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.net.URL", "openConnection", "()Ljava/net/URLConnection;", __opcode(name));

            mh = mh.asType(opcall);

            openConnectionSite = new MutableCallSite(mh.type());
            openConnectionSite.setTarget(mh);

            return openConnectionSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            // A failed reflective lookup surfaces as a bare RuntimeException with no message or
            // cause attached.
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite connectTimeoutSite;

    static CallSite bootstrapConnectTimeout(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.net.HttpURLConnection", "setConnectTimeout", "(I)V", __opcode(name));

            mh = mh.asType(opcall);

            connectTimeoutSite = new MutableCallSite(mh.type());
            ((MutableCallSite) connectTimeoutSite).setTarget(mh);

            return connectTimeoutSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static MutableCallSite readTimeoutSite;

    static CallSite bootstrapReadTimeout(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.net.HttpURLConnection", "setReadTimeout", "(I)V", __opcode(name));

            mh = mh.asType(opcall);

            readTimeoutSite = new MutableCallSite(mh.type());
            readTimeoutSite.setTarget(mh);

            return readTimeoutSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite requestPropertySite;

    static CallSite bootstrapRequestProperty(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.net.HttpURLConnection", "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V", __opcode(name));

            mh = mh.asType(opcall);

            requestPropertySite = new MutableCallSite(mh.type());
            ((MutableCallSite) requestPropertySite).setTarget(mh);

            return requestPropertySite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite requestPropertySite2;

    static CallSite bootstrapRequestProperty2(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.net.HttpURLConnection", "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V", __opcode(name));

            mh = mh.asType(opcall);

            requestPropertySite2 = new MutableCallSite(mh.type());
            ((MutableCallSite) requestPropertySite2).setTarget(mh);

            return requestPropertySite2;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static MutableCallSite requestPropertySite3;

    static CallSite bootstrapRequestProperty3(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.net.HttpURLConnection", "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V", __opcode(name));

            mh = mh.asType(opcall);

            requestPropertySite3 = new MutableCallSite(mh.type());
            requestPropertySite3.setTarget(mh);

            return requestPropertySite3;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite requestMethodSite;

    static CallSite bootstrapRequestMethod(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.net.HttpURLConnection", "setRequestMethod", "(Ljava/lang/String;)V", __opcode(name));

            mh = mh.asType(opcall);

            requestMethodSite = new MutableCallSite(mh.type());
            ((MutableCallSite) requestMethodSite).setTarget(mh);

            return requestMethodSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite followRedirectsSite;

    static CallSite bootstrapFollowRedirects(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.net.HttpURLConnection", "setInstanceFollowRedirects", "(Z)V", __opcode(name));

            mh = mh.asType(opcall);

            followRedirectsSite = new MutableCallSite(mh.type());
            ((MutableCallSite) followRedirectsSite).setTarget(mh);

            return followRedirectsSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite forNameSite;

    static CallSite bootstrapForName(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", __opcode(name));

            mh = mh.asType(opcall);

            forNameSite = new MutableCallSite(mh.type());
            ((MutableCallSite) forNameSite).setTarget(mh);

            return forNameSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite forNameSite2;

    static CallSite bootstrapForName2(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", __opcode(name));

            mh = mh.asType(opcall);

            forNameSite2 = new MutableCallSite(mh.type());
            ((MutableCallSite) forNameSite2).setTarget(mh);

            return forNameSite2;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite responseCodeSite;

    static CallSite bootstrapResponseCode(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.net.HttpURLConnection", "getResponseCode", "()I", __opcode(name));

            mh = mh.asType(opcall);

            responseCodeSite = new MutableCallSite(mh.type());
            ((MutableCallSite) responseCodeSite).setTarget(mh);

            return responseCodeSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite getDeclaredMethodSite;

    static CallSite bootstrapGetDeclaredMethod(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.Class", "getDeclaredMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", __opcode(name));

            mh = mh.asType(opcall);

            getDeclaredMethodSite = new MutableCallSite(mh.type());
            ((MutableCallSite) getDeclaredMethodSite).setTarget(mh);

            return getDeclaredMethodSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite forNameSite3;

    static CallSite bootstrapForName3(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", __opcode(name));

            mh = mh.asType(opcall);

            forNameSite3 = new MutableCallSite(mh.type());
            ((MutableCallSite) forNameSite3).setTarget(mh);

            return forNameSite3;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static MutableCallSite getDeclaredMethodSite2;

    static CallSite bootstrapGetDeclaredMethod2(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.Class", "getDeclaredMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", __opcode(name));

            mh = mh.asType(opcall);

            getDeclaredMethodSite2 = new MutableCallSite(mh.type());
            getDeclaredMethodSite2.setTarget(mh);

            return getDeclaredMethodSite2;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static MutableCallSite getDeclaredMethodSite3;

    static CallSite bootstrapGetDeclaredMethod3(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.Class", "getDeclaredMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", __opcode(name));

            mh = mh.asType(opcall);

            getDeclaredMethodSite3 = new MutableCallSite(mh.type());
            getDeclaredMethodSite3.setTarget(mh);

            return getDeclaredMethodSite3;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite forNameSite4;

    static CallSite bootstrapForName4(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", __opcode(name));

            mh = mh.asType(opcall);

            forNameSite4 = new MutableCallSite(mh.type());
            ((MutableCallSite) forNameSite4).setTarget(mh);

            return forNameSite4;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static MutableCallSite getDeclaredMethodSite4;

    static CallSite bootstrapGetDeclaredMethod4(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.Class", "getDeclaredMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", __opcode(name));

            mh = mh.asType(opcall);

            getDeclaredMethodSite4 = new MutableCallSite(mh.type());
            getDeclaredMethodSite4.setTarget(mh);

            return getDeclaredMethodSite4;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite getDeclaredConstructorSite;

    static CallSite bootstrapGetDeclaredConstructor(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.Class", "getDeclaredConstructor", "([Ljava/lang/Class;)Ljava/lang/reflect/Constructor;", __opcode(name));

            mh = mh.asType(opcall);

            getDeclaredConstructorSite = new MutableCallSite(mh.type());
            ((MutableCallSite) getDeclaredConstructorSite).setTarget(mh);

            return getDeclaredConstructorSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite newInstanceSite;

    static CallSite bootstrapNewInstance(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.reflect.Constructor", "newInstance", "([Ljava/lang/Object;)Ljava/lang/Object;", __opcode(name));

            mh = mh.asType(opcall);

            newInstanceSite = new MutableCallSite(mh.type());
            ((MutableCallSite) newInstanceSite).setTarget(mh);

            return newInstanceSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static MutableCallSite inputStreamSite;

    static CallSite bootstrapInputStream(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.net.HttpURLConnection", "getInputStream", "()Ljava/io/InputStream;", __opcode(name));

            mh = mh.asType(opcall);

            inputStreamSite = new MutableCallSite(mh.type());
            inputStreamSite.setTarget(mh);

            return inputStreamSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static MutableCallSite invokeSite;

    static CallSite bootstrapInvoke(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.reflect.Method", "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", __opcode(name));

            mh = mh.asType(opcall);

            invokeSite = new MutableCallSite(mh.type());
            invokeSite.setTarget(mh);

            return invokeSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite invokeSite2;

    static CallSite bootstrapInvoke2(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.reflect.Method", "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", __opcode(name));

            mh = mh.asType(opcall);

            invokeSite2 = new MutableCallSite(mh.type());
            ((MutableCallSite) invokeSite2).setTarget(mh);

            return invokeSite2;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite invokeSite3;

    static CallSite bootstrapInvoke3(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.reflect.Method", "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", __opcode(name));

            mh = mh.asType(opcall);

            invokeSite3 = new MutableCallSite(mh.type());
            ((MutableCallSite) invokeSite3).setTarget(mh);

            return invokeSite3;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static MutableCallSite invokeSite4;

    static CallSite bootstrapInvoke4(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.reflect.Method", "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", __opcode(name));

            mh = mh.asType(opcall);

            invokeSite4 = new MutableCallSite(mh.type());
            invokeSite4.setTarget(mh);

            return invokeSite4;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite booleanValueSite;

    static CallSite bootstrapBooleanValue(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.Boolean", "booleanValue", "()Z", __opcode(name));

            mh = mh.asType(opcall);

            booleanValueSite = new MutableCallSite(mh.type());
            ((MutableCallSite) booleanValueSite).setTarget(mh);

            return booleanValueSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static CallSite getMessageSite;

    static CallSite bootstrapGetMessage(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.Exception", "getMessage", "()Ljava/lang/String;", __opcode(name));

            mh = mh.asType(opcall);

            getMessageSite = new MutableCallSite(mh.type());
            ((MutableCallSite) getMessageSite).setTarget(mh);

            return getMessageSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}
    static MutableCallSite printStackTraceSite;

    static CallSite bootstrapPrintStackTrace(MethodHandles.Lookup lookup, String name, MethodType opcall){
    try {
        try {
            MethodHandle mh = findBootstrapTarget("java.lang.Throwable", "printStackTrace", "()V", __opcode(name));

            mh = mh.asType(opcall);

            printStackTraceSite = new MutableCallSite(mh.type());
            printStackTraceSite.setTarget(mh);

            return printStackTraceSite;
        } catch (NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            throw new RuntimeException();
        }
    } catch (Throwable t) {
        throw CatchSite(t);
    }
}

    // static lookups for names starting with 'v', otherwise virtual
    private static int __opcode(String name) {
    // Names starting with 'v' give 1 << 2 = 4, which findBootstrapTarget resolves with
    // findVirtual. Any other name, such as "w", gives 1 << 1 = 2 and findStatic. The callers pass
    // "v" for instance methods and "w" for the static Class.forName.
    return (1 << ((name.charAt(0) == 'v') ? 2 : 1));
}

    /**
     * Rethrows the original Throwable, checked or not, without wrapping. The RuntimeException
     * return type only lets callers write "throw CatchSite(t)"; nothing is ever returned.
     */
    private static <T extends Throwable> RuntimeException CatchSite(Throwable e) throws T {
    throw (T) e;
}

    /**
     * The CallSite is linked lazily on the first call through slot 0, using the bootstrap handle
     * from slot 1. The name "v" passed to the bootstrap makes it resolve openConnection as a
     * virtual method.
     */
    private static URLConnection callOpenConnection(Object clazz){
    Cache cs = Cache.cells.get(0);
    if(cs == null){
        try {
            // Arguments reach the bootstrap as (lookup, name, type), in the order Cache.site
            // expects.
            cs = Cache.keep(0, Cache.site(openConnectionSiteHandle(), MethodHandles.lookup(), "v", openConnectionType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(0, null, E);
        }
    }
    try {
        // invokeExact needs the exact static type at this spot: an Object argument and a
        // URLConnection cast, matching openConnectionType(). Changing either the cast or the
        // parameter type throws WrongMethodTypeException at run time. The same holds for every
        // call* wrapper below and its *Type() method.
        return (URLConnection) ((CallSite) cs.get()).getTarget().invokeExact(clazz);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle openConnectionSiteHandle(){
    Cache cs = Cache.cells.get(1);
    if(cs == null){
        try {
            // Reflective failures are converted to LinkageErrors and cached, so every later call
            // rethrows the same error.
            cs = Cache.keep(1, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(1, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(1, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType bootstrapType(){
    return(MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            }));
}
    private static MethodType openConnectionType(){
    return(MethodType.methodType(URLConnection.class, new Class<?>[] {
            Object.class,
            }));
}
    private static void callConnectTimeout(Object clazz,int That){
    Cache cs = Cache.cells.get(2);
    if(cs == null){
        try {
            cs = Cache.keep(2, Cache.site(connectTimeoutSiteHandle(), MethodHandles.lookup(), "v", timeoutType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(2, null, E);
        }
    }
    try {
        ((CallSite) cs.get()).getTarget().invokeExact(clazz,That);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle connectTimeoutSiteHandle(){
    Cache cs = Cache.cells.get(3);
    if(cs == null){
        try {
            cs = Cache.keep(3, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(3, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(3, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType timeoutType(){
    return(MethodType.methodType(void.class, new Class<?>[] {
            Object.class,
            int.class,
            }));
}
    private static void callReadTimeout(Object clazz,int That){
    Cache cs = Cache.cells.get(4);
    if(cs == null){
        try {
            cs = Cache.keep(4, Cache.site(readTimeoutSiteHandle(), MethodHandles.lookup(), "v", timeoutType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(4, null, E);
        }
    }
    try {
        ((CallSite) cs.get()).getTarget().invokeExact(clazz,That);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle readTimeoutSiteHandle(){
    Cache cs = Cache.cells.get(5);
    if(cs == null){
        try {
            cs = Cache.keep(5, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(5, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(5, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static void callRequestProperty(Object clazz,Object name,Object value){
    Cache cs = Cache.cells.get(6);
    if(cs == null){
        try {
            cs = Cache.keep(6, Cache.site(requestPropertySiteHandle(), MethodHandles.lookup(), "v", requestPropertyType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(6, null, E);
        }
    }
    try {
        ((CallSite) cs.get()).getTarget().invokeExact(clazz,name,value);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle requestPropertySiteHandle(){
    Cache cs = Cache.cells.get(7);
    if(cs == null){
        try {
            cs = Cache.keep(7, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(7, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(7, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType requestPropertyType(){
    return(MethodType.methodType(void.class, new Class<?>[] {
            Object.class,
            Object.class,
            Object.class,
            }));
}
    private static void callRequestProperty2(Object clazz,Object name,Object value0){
    Cache cs = Cache.cells.get(8);
    if(cs == null){
        try {
            cs = Cache.keep(8, Cache.site(requestPropertySite2Handle(), MethodHandles.lookup(), "v", requestPropertyType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(8, null, E);
        }
    }
    try {
        ((CallSite) cs.get()).getTarget().invokeExact(clazz,name,value0);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle requestPropertySite2Handle(){
    Cache cs = Cache.cells.get(9);
    if(cs == null){
        try {
            cs = Cache.keep(9, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(9, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(9, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static void callRequestProperty3(Object clazz,Object name,Object value0){
    Cache cs = Cache.cells.get(10);
    if(cs == null){
        try {
            cs = Cache.keep(10, Cache.site(requestPropertySite3Handle(), MethodHandles.lookup(), "v", requestPropertyType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(10, null, E);
        }
    }
    try {
        ((CallSite) cs.get()).getTarget().invokeExact(clazz,name,value0);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle requestPropertySite3Handle(){
    Cache cs = Cache.cells.get(11);
    if(cs == null){
        try {
            cs = Cache.keep(11, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(11, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(11, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static void callRequestMethod(Object clazz,Object method){
    Cache cs = Cache.cells.get(12);
    if(cs == null){
        try {
            cs = Cache.keep(12, Cache.site(requestMethodSiteHandle(), MethodHandles.lookup(), "v", requestMethodType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(12, null, E);
        }
    }
    try {
        ((CallSite) cs.get()).getTarget().invokeExact(clazz,method);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle requestMethodSiteHandle(){
    Cache cs = Cache.cells.get(13);
    if(cs == null){
        try {
            cs = Cache.keep(13, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(13, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(13, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType requestMethodType(){
    return(MethodType.methodType(void.class, new Class<?>[] {
            Object.class,
            Object.class,
            }));
}
    private static void callFollowRedirects(Object clazz,boolean That){
    Cache cs = Cache.cells.get(14);
    if(cs == null){
        try {
            cs = Cache.keep(14, Cache.site(followRedirectsSiteHandle(), MethodHandles.lookup(), "v", followRedirectsType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(14, null, E);
        }
    }
    try {
        ((CallSite) cs.get()).getTarget().invokeExact(clazz,That);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle followRedirectsSiteHandle(){
    Cache cs = Cache.cells.get(15);
    if(cs == null){
        try {
            cs = Cache.keep(15, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(15, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(15, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType followRedirectsType(){
    return(MethodType.methodType(void.class, new Class<?>[] {
            Object.class,
            boolean.class,
            }));
}
    private static Class callForName(Object clazz){
    Cache cs = Cache.cells.get(16);
    if(cs == null){
        try {
            // "w" makes the bootstrap resolve Class.forName statically rather than virtually.
            cs = Cache.keep(16, Cache.site(forNameSiteHandle(), MethodHandles.lookup(), "w", forNameType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(16, null, E);
        }
    }
    try {
        return (Class) ((CallSite) cs.get()).getTarget().invokeExact(clazz);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle forNameSiteHandle(){
    Cache cs = Cache.cells.get(17);
    if(cs == null){
        try {
            cs = Cache.keep(17, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(17, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(17, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType forNameType(){
    return(MethodType.methodType(Class.class, new Class<?>[] {
            Object.class,
            }));
}
    private static Class callForName2(Object clazz){
    Cache cs = Cache.cells.get(18);
    if(cs == null){
        try {
            cs = Cache.keep(18, Cache.site(forNameSite2Handle(), MethodHandles.lookup(), "w", forNameType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(18, null, E);
        }
    }
    try {
        return (Class) ((CallSite) cs.get()).getTarget().invokeExact(clazz);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle forNameSite2Handle(){
    Cache cs = Cache.cells.get(19);
    if(cs == null){
        try {
            cs = Cache.keep(19, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(19, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(19, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static int callResponseCode(Object clazz){
    Cache cs = Cache.cells.get(20);
    if(cs == null){
        try {
            cs = Cache.keep(20, Cache.site(responseCodeSiteHandle(), MethodHandles.lookup(), "v", responseCodeType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(20, null, E);
        }
    }
    try {
        return (int) ((CallSite) cs.get()).getTarget().invokeExact(clazz);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle responseCodeSiteHandle(){
    Cache cs = Cache.cells.get(21);
    if(cs == null){
        try {
            cs = Cache.keep(21, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(21, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(21, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType responseCodeType(){
    return(MethodType.methodType(int.class, new Class<?>[] {
            Object.class,
            }));
}
    private static Method callGetDeclaredMethod(Object clazz,Object name,Class[] clazz0){
    Cache cs = Cache.cells.get(22);
    if(cs == null){
        try {
            cs = Cache.keep(22, Cache.site(getDeclaredMethodSiteHandle(), MethodHandles.lookup(), "v", getDeclaredMethodType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(22, null, E);
        }
    }
    try {
        return (Method) ((CallSite) cs.get()).getTarget().invokeExact(clazz,name,clazz0);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle getDeclaredMethodSiteHandle(){
    Cache cs = Cache.cells.get(23);
    if(cs == null){
        try {
            cs = Cache.keep(23, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(23, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(23, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType getDeclaredMethodType(){
    return(MethodType.methodType(Method.class, new Class<?>[] {
            Object.class,
            Object.class,
            Class[].class,
            }));
}
    private static Class callForName3(Object clazz){
    Cache cs = Cache.cells.get(24);
    if(cs == null){
        try {
            cs = Cache.keep(24, Cache.site(forNameSite3Handle(), MethodHandles.lookup(), "w", forNameType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(24, null, E);
        }
    }
    try {
        return (Class) ((CallSite) cs.get()).getTarget().invokeExact(clazz);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle forNameSite3Handle(){
    Cache cs = Cache.cells.get(25);
    if(cs == null){
        try {
            cs = Cache.keep(25, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(25, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(25, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static Method callGetDeclaredMethod2(Object clazz,Object name,Class[] clazz0){
    Cache cs = Cache.cells.get(26);
    if(cs == null){
        try {
            cs = Cache.keep(26, Cache.site(getDeclaredMethodSite2Handle(), MethodHandles.lookup(), "v", getDeclaredMethodType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(26, null, E);
        }
    }
    try {
        return (Method) ((CallSite) cs.get()).getTarget().invokeExact(clazz,name,clazz0);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle getDeclaredMethodSite2Handle(){
    Cache cs = Cache.cells.get(27);
    if(cs == null){
        try {
            cs = Cache.keep(27, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(27, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(27, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static Method callGetDeclaredMethod3(Object clazz,Object name,Class[] clazz0){
    Cache cs = Cache.cells.get(28);
    if(cs == null){
        try {
            cs = Cache.keep(28, Cache.site(getDeclaredMethodSite3Handle(), MethodHandles.lookup(), "v", getDeclaredMethodType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(28, null, E);
        }
    }
    try {
        return (Method) ((CallSite) cs.get()).getTarget().invokeExact(clazz,name,clazz0);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle getDeclaredMethodSite3Handle(){
    Cache cs = Cache.cells.get(29);
    if(cs == null){
        try {
            cs = Cache.keep(29, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(29, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(29, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static Class callForName4(Object clazz){
    Cache cs = Cache.cells.get(30);
    if(cs == null){
        try {
            cs = Cache.keep(30, Cache.site(forNameSite4Handle(), MethodHandles.lookup(), "w", forNameType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(30, null, E);
        }
    }
    try {
        return (Class) ((CallSite) cs.get()).getTarget().invokeExact(clazz);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle forNameSite4Handle(){
    Cache cs = Cache.cells.get(31);
    if(cs == null){
        try {
            cs = Cache.keep(31, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(31, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(31, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static Object callInvoke(Object clazz,Object clazz0,Object[] value){
    Cache cs = Cache.cells.get(32);
    if(cs == null){
        try {
            cs = Cache.keep(32, Cache.site(invokeSiteHandle(), MethodHandles.lookup(), "v", invokeType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(32, null, E);
        }
    }
    try {
        return (Object) ((CallSite) cs.get()).getTarget().invokeExact(clazz,clazz0,value);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle invokeSiteHandle(){
    Cache cs = Cache.cells.get(33);
    if(cs == null){
        try {
            cs = Cache.keep(33, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(33, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(33, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType invokeType(){
    return(MethodType.methodType(Object.class, new Class<?>[] {
            Object.class,
            Object.class,
            Object[].class,
            }));
}
    private static Object callInvoke2(Object clazz,Object clazz0,Object[] value){
    Cache cs = Cache.cells.get(34);
    if(cs == null){
        try {
            cs = Cache.keep(34, Cache.site(invokeSite2Handle(), MethodHandles.lookup(), "v", invokeType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(34, null, E);
        }
    }
    try {
        return (Object) ((CallSite) cs.get()).getTarget().invokeExact(clazz,clazz0,value);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle invokeSite2Handle(){
    Cache cs = Cache.cells.get(35);
    if(cs == null){
        try {
            cs = Cache.keep(35, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(35, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(35, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static Method callGetDeclaredMethod4(Object clazz,Object name,Class[] clazz0){
    Cache cs = Cache.cells.get(36);
    if(cs == null){
        try {
            cs = Cache.keep(36, Cache.site(getDeclaredMethodSite4Handle(), MethodHandles.lookup(), "v", getDeclaredMethodType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(36, null, E);
        }
    }
    try {
        return (Method) ((CallSite) cs.get()).getTarget().invokeExact(clazz,name,clazz0);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle getDeclaredMethodSite4Handle(){
    Cache cs = Cache.cells.get(37);
    if(cs == null){
        try {
            cs = Cache.keep(37, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(37, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(37, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static Object callNewInstance(Object clazz,Object[] value){
    Cache cs = Cache.cells.get(38);
    if(cs == null){
        try {
            cs = Cache.keep(38, Cache.site(newInstanceSiteHandle(), MethodHandles.lookup(), "v", newInstanceType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(38, null, E);
        }
    }
    try {
        return (Object) ((CallSite) cs.get()).getTarget().invokeExact(clazz,value);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle newInstanceSiteHandle(){
    Cache cs = Cache.cells.get(39);
    if(cs == null){
        try {
            cs = Cache.keep(39, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(39, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(39, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType newInstanceType(){
    return(MethodType.methodType(Object.class, new Class<?>[] {
            Object.class,
            Object[].class,
            }));
}
    private static Constructor callGetDeclaredConstructor(Object clazz,Class[] clazz0){
    Cache cs = Cache.cells.get(40);
    if(cs == null){
        try {
            cs = Cache.keep(40, Cache.site(getDeclaredConstructorSiteHandle(), MethodHandles.lookup(), "v", getDeclaredConstructorType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(40, null, E);
        }
    }
    try {
        return (Constructor) ((CallSite) cs.get()).getTarget().invokeExact(clazz,clazz0);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle getDeclaredConstructorSiteHandle(){
    Cache cs = Cache.cells.get(41);
    if(cs == null){
        try {
            cs = Cache.keep(41, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(41, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(41, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType getDeclaredConstructorType(){
    return(MethodType.methodType(Constructor.class, new Class<?>[] {
            Object.class,
            Class[].class,
            }));
}
    private static InputStream callInputStream(Object clazz){
    Cache cs = Cache.cells.get(42);
    if(cs == null){
        try {
            cs = Cache.keep(42, Cache.site(inputStreamSiteHandle(), MethodHandles.lookup(), "v", inputStreamType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(42, null, E);
        }
    }
    try {
        return (InputStream) ((CallSite) cs.get()).getTarget().invokeExact(clazz);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle inputStreamSiteHandle(){
    Cache cs = Cache.cells.get(43);
    if(cs == null){
        try {
            cs = Cache.keep(43, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(43, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(43, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType inputStreamType(){
    return(MethodType.methodType(InputStream.class, new Class<?>[] {
            Object.class,
            }));
}
    private static boolean callBooleanValue(Object clazz){
    Cache cs = Cache.cells.get(44);
    if(cs == null){
        try {
            cs = Cache.keep(44, Cache.site(booleanValueSiteHandle(), MethodHandles.lookup(), "v", booleanValueType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(44, null, E);
        }
    }
    try {
        return (boolean) ((CallSite) cs.get()).getTarget().invokeExact(clazz);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle booleanValueSiteHandle(){
    Cache cs = Cache.cells.get(45);
    if(cs == null){
        try {
            cs = Cache.keep(45, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(45, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(45, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType booleanValueType(){
    return(MethodType.methodType(boolean.class, new Class<?>[] {
            Object.class,
            }));
}
    private static Object callInvoke3(Object clazz,Object clazz0,Object[] value){
    Cache cs = Cache.cells.get(46);
    if(cs == null){
        try {
            cs = Cache.keep(46, Cache.site(invokeSite3Handle(), MethodHandles.lookup(), "v", invokeType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(46, null, E);
        }
    }
    try {
        return (Object) ((CallSite) cs.get()).getTarget().invokeExact(clazz,clazz0,value);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle invokeSite3Handle(){
    Cache cs = Cache.cells.get(47);
    if(cs == null){
        try {
            cs = Cache.keep(47, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(47, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(47, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static Object callInvoke4(Object clazz,Object clazz0,Object[] value){
    Cache cs = Cache.cells.get(48);
    if(cs == null){
        try {
            cs = Cache.keep(48, Cache.site(invokeSite4Handle(), MethodHandles.lookup(), "v", invokeType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(48, null, E);
        }
    }
    try {
        return (Object) ((CallSite) cs.get()).getTarget().invokeExact(clazz,clazz0,value);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle invokeSite4Handle(){
    Cache cs = Cache.cells.get(49);
    if(cs == null){
        try {
            cs = Cache.keep(49, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(49, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(49, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static void callPrintStackTrace(Object clazz){
    Cache cs = Cache.cells.get(50);
    if(cs == null){
        try {
            cs = Cache.keep(50, Cache.site(printStackTraceSiteHandle(), MethodHandles.lookup(), "v", printStackTraceType()), null);
        } catch(LinkageError E) {
            cs = Cache.keep(50, null, E);
        }
    }
    try {
        ((CallSite) cs.get()).getTarget().invokeExact(clazz);
    } catch(Throwable e) {
        throw Cache.pass(e);
    }
}
    private static MethodHandle printStackTraceSiteHandle(){
    Cache cs = Cache.cells.get(51);
    if(cs == null){
        try {
            cs = Cache.keep(51, MethodHandles.lookup().findStatic(MBedwars.class, "", bootstrapType()), null);
        } catch(ReflectiveOperationException E) {
            cs = Cache.keep(51, null, Cache.failure(E));
        } catch(LinkageError E) {
            cs = Cache.keep(51, null, E);
        }
    }
    return ((MethodHandle) cs.get());
}
    private static MethodType printStackTraceType(){
    return(MethodType.methodType(void.class, new Class<?>[] {
            Object.class,
            }));
}

    /**
     * Per-slot lazy link cache shared by all call* wrappers. Each wrapper owns two slots: an even
     * one for its CallSite and the next odd one for the bootstrap MethodHandle. 26 wrappers × 2 =
     * 52 slots, indices 0–51, so a new wrapper needs two new indices and a larger array.
     */
    private static final class Cache {

    static final AtomicReferenceArray<Cache> cells = new AtomicReferenceArray<Cache>(52);

    final Object value;
    final LinkageError error;

    Cache(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet only replaces null, so the first stored entry wins. Concurrent first calls all
     * get back that same entry, which may be another thread's, rather than their own.
     */
    static Cache keep(int i, Object value, LinkageError error) {
        cells.compareAndSet(i, null, new Cache(value, error));
        return cells.get(i);
    }

    /**
     * A cached LinkageError is rethrown on every later call, so a failed link is never retried.
     */
    Object get() {
        if (error != null)
            throw error;
        return value;
    }

    /**
     * j is (lookup, name, type) as a JVM bootstrap would receive them. The result must be a
     * CallSite whose target type equals j[2]. Errors pass through unchanged; any other Throwable
     * is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... j) {
        try {
            Object made = handle.invokeWithArguments(j);
            if (!(made instanceof CallSite))
                throw new ClassCastException();
            if (!(((CallSite) made).getTarget().type().equals(j[2])))
                throw new WrongMethodTypeException();
            return made;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }

    static Object constant(MethodHandle bsm, Object... args) {
        try {
            if ((bsm.type().parameterCount() < 2) || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            } else {
                MethodHandle caller = MethodHandles.identity((Class<?>) args[2]);
                return caller.invoke(bsm.invokeWithArguments(args));
            }
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Maps a reflective exception to the LinkageError the JVM would raise for the same failure.
     * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
     * NoSuchMethodError, and NoSuchFieldException becomes NoSuchFieldError. Anything else becomes
     * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException E) {
        if (E.getCause() instanceof LinkageError)
            return ((LinkageError) E.getCause());
        LinkageError throwable = new IncompatibleClassChangeError(E.getMessage());
        if (E instanceof IllegalAccessException)
            throwable = new IllegalAccessError(E.getMessage());
        if (E instanceof NoSuchMethodException)
            throwable = new NoSuchMethodError(E.getMessage());
        if (E instanceof NoSuchFieldException)
            throwable = new NoSuchFieldError(E.getMessage());
        // The underlying cause is chained when there is one, otherwise the reflective exception
        // itself.
        throwable.initCause((E.getCause() == null) ? E : E.getCause());
        return (throwable);
    }

    /**
     * Rethrows e unchanged, checked or not. T is inferred as an unchecked type at the call site
     * and the cast is erased, so no wrapping happens.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
        throw (T) e;
    }
}
}
