/*
 * Reads config.yml into the static fields of ConfigValue and writes those fields back out, using
 * reflection over every field marked with ConfigValue.Entry and converting values with deserialize
 * and serialize. loadNow parses the file, hands off to postLoad, which restarts the auto cloner,
 * replaces the storage backend (falling back to local storage) and, on a version change, backs up
 * the folder on a separate thread before saving and reloading. reload then loads the other config
 * classes and refreshes ranking signs on the main thread. endReload closes a reload: once none are
 * left running, it notifies the sender, runs reload listeners, pending events and after-load
 * tasks, and fires ConfigsLoadEvent.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.MBedwars;
import de.ralvoria.bedwars.FolderBackup;
import de.ralvoria.bedwars.FileSetup;
import de.ralvoria.bedwars.api.event.ConfigsLoadEvent;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.ConsoleLogger;
import de.ralvoria.bedwars.RankingLoader;
import de.ralvoria.bedwars.ScoreboardConfig;
import de.ralvoria.bedwars.LobbyHotbarConfig;
import de.ralvoria.bedwars.ArenaVotingConfig;
import de.ralvoria.bedwars.SpawnerConfig;
import de.ralvoria.bedwars.SpectatorHotbarConfig;
import de.ralvoria.bedwars.UpgradeConfig;
import de.ralvoria.bedwars.CosmeticsConfig;
import de.ralvoria.bedwars.ConfigLoader;
import de.ralvoria.bedwars.ChatListener;
import de.ralvoria.bedwars.GuiConfig;
import de.ralvoria.bedwars.ShopConfig;
import de.ralvoria.bedwars.SpecialItemsConfig;
import de.ralvoria.bedwars.ConfigUpdater;
import de.ralvoria.bedwars.TeamColorsConfig;
import de.ralvoria.bedwars.SoundsConfig;
import de.ralvoria.bedwars.Registries;
import de.ralvoria.bedwars.SpeedTypes;
import de.ralvoria.bedwars.PlayerStatsCache;
import de.ralvoria.bedwars.ArmorStandData;
import de.ralvoria.bedwars.NpcData;
import de.ralvoria.bedwars.SkinData;
import de.ralvoria.bedwars.VillagerData;
import de.ralvoria.bedwars.SkinVariant;
import de.ralvoria.bedwars.RankingData;
import de.ralvoria.bedwars.RankingSignData;
import de.ralvoria.bedwars.RankingSign;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.ReloadListener;
import de.ralvoria.bedwars.PendingEvents;
import de.ralvoria.bedwars.IdBuilder;
import de.ralvoria.bedwars.UpgradeMessage;
import de.ralvoria.bedwars.ParseUtil;
import de.ralvoria.bedwars.AbstractStorage;
import de.ralvoria.bedwars.LocalStorage;
import de.ralvoria.bedwars.ItemUtils;
import de.ralvoria.bedwars.ManagedThread;
import de.ralvoria.bedwars.MaterialNames;
import de.ralvoria.bedwars.StringUtil;
import de.ralvoria.bedwars.MainThreadRunner;
import de.ralvoria.bedwars.ConfigFiles;
import de.ralvoria.bedwars.KnownIds;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.PersistentBlockData;
import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Config {

    /**
     * Besides naming the file, this constant is the lock object: load, save and reload all
     * synchronize on it, so reading and writing config.yml from different threads never
     * interleave.
     */
    public final static File FILE = ConfigFiles.CONFIG;

    /**
     * runningReloads is checked against this limit in reload, so while one reload is counted as
     * running any further reload call returns false.
     */
    private final static int MAX_RELOADS = 1;
    // counter for reload-calls
    private static int runningReloads = 0;
    /**
     * Sender of the current reload, kept until endReload sends the finish message; null when no
     * one is to be told.
     */
    private static CommandSender reloadSender;
    /**
     * Start time in milliseconds of the current reload, or -1 when none is tracked; endReload uses
     * it to compute the elapsed time.
     */
    private static long reloadStartTime = -1;
    /**
     * Set from reload's first argument; it decides whether ranking signs are rebuilt and is passed
     * negated to ConfigsLoadEvent.
     */
    private static boolean silentLoad;
    /**
     * Stays false until the first reload finishes in endReload's main-thread task; postLoad
     * enables the hook manager only while it is false.
     */
    private static boolean loaded = false;

    // tasks that run once the configs have been loaded
    private static Queue<Runnable> afterLoadTasks = new ArrayDeque<>();

    /**
     * Written by loadNow on every successful parse and read by reload to tell ConfigUpdater
     * whether the stored version differed.
     */
    private static boolean versionChanged = false;

    /**
     * Selectable ways to send a player back; parsed from config text by fromName or by
     * deserialize's enum matching.
     */
    public static enum AutoJoin_SendBackWay {
        Kick, BungeeCord, Nothing;

        /**
         * Case-insensitive name lookup, so "kick" and "KICK" both give Kick; any name that matches
         * no constant, including null, returns null.
         */
        public static AutoJoin_SendBackWay fromName(String name){
            for(AutoJoin_SendBackWay w : AutoJoin_SendBackWay.values()){
                if(w.name().equalsIgnoreCase(name))
                    return w;
            }

            return null;
        }
    }

    /**
     * Plain load without backup, silence or sender, parsing the full config and reporting missing
     * keys.
     */
    public static boolean load(){
        synchronized(FILE){
            return loadNow(false, false, null, false);
        }
    }

    /**
     * Same as the plain load but exposes every flag; the lock on FILE is reentrant, so calling
     * this from a thread that already holds it is allowed.
     */
    public static boolean load(boolean backup, boolean silentNext, @Nullable CommandSender user, boolean onlyApi){
        synchronized(FILE){
            return loadNow(backup, silentNext, user, onlyApi);
        }
    }

    /**
     * Returns true when the version in the file differs from the running one (or is absent), which
     * callers use to know that postLoad has started the backup-and-reload thread.
     */
    private static boolean loadNow(boolean backup, boolean silentNext, @Nullable final CommandSender user, boolean onlyApi) {
        // config.yml does not exist
        if (!ConfigFiles.CONFIG.exists()) {

            // the other config file exists instead
            if (ConfigFiles.LEGACY_CONFIG.exists())
                return postLoad(user, silentNext, backup, true, ConfigLoader.loadConfig());

            // Neither file exists, so the current field values are written out as a fresh
            // config.yml, which is then read back below.
            save();
        }

        // first, parse data from file
        final FileConfiguration config = new YamlConfiguration();

        // Read explicitly as UTF-8 so non-ASCII text in messages survives regardless of the
        // platform default charset.
        try(Reader reader = Files.newBufferedReader(ConfigFiles.CONFIG.toPath(), StandardCharsets.UTF_8)){
            config.load(reader);

        } catch(Exception e){
            // On a syntax error no field is touched, so every config keeps its previous value;
            // postLoad still runs with versionSwap false so storage is set up.
            ConsoleLogger.warn("The following error is likely NOT a bug. There is a mistake in your config.yml file. The error below should help you find the mistake.", "Main");
            e.printStackTrace();
            return postLoad(user, silentNext, backup, false, null);
        }

        // A missing version key counts as a version change, so a config without it is treated like
        // one written by another release.
        final String version = config.getString("version");
        // The result is also stored in versionChanged so reload can pass it to ConfigUpdater after
        // this method returns.
        final boolean versionSwap = versionChanged =
                version == null ||
                !version.equals(MBedwars.getVersion());

        // values are parsed in 2 passes
        final Consumer<Boolean> consumer = pass -> {
            // Each pass walks all fields of ConfigValue, skipping those without Entry, so only
            // annotated fields are ever read from the file.
            for(Field f : ConfigValue.class.getDeclaredFields()){
                if(!f.isAnnotationPresent(ConfigValue.Entry.class))
                    continue;

                final ConfigValue.Entry annotation = f.getAnnotation(ConfigValue.Entry.class);

                // Pass true handles entries marked loadFirst, pass false the rest, so every
                // loadFirst entry is assigned before any other entry is read.
                if(annotation.loadFirst() != pass)
                    continue;

                // Field names map to keys by turning underscores into hyphens, e.g.
                // auto_cloning_enabled is read from "auto-cloning-enabled".
                String key = f.getName().replace("_", "-");
                Object objValue = null;
                String value = null;

                // Old names are only searched when the current key is absent; the first alias
                // present wins and the others are ignored.
                if(!config.contains(key)) {
                    for(String alias : annotation.oldNames()){
                        alias = alias.replace("_", "-");

                        if(config.contains(alias)){
                            objValue = config.get(alias);
                            value = config.getString(alias);
                            break;
                        }
                    }
                } else{ // key is available
                    objValue = config.get(key);
                    value = config.getString(key);
                }

                // A key absent under every name leaves the field at its current value; the message
                // is a warning normally, an info line after a version change, and nothing at all
                // when onlyApi is set.
                if(objValue == null){
                    if(!onlyApi){
                        if(!versionSwap)
                            ConsoleLogger.warn("Your config seems to be missing the config called " + key + "'. Have a look in your config.yml", "Main");
                        else
                            ConsoleLogger.info("New config added during update to " + MBedwars.getVersion() + ": " + key, "Main");
                    }
                } else{ // value is available
                    // Both the raw object and its string form are passed, because booleans, lists
                    // and sections need the object while scalars are parsed from the string.
                    try {
                        // save config value via reflections
                        final Object res = deserialize(f, f.getType(), value, objValue, annotation);

                        // A null result means conversion failed; the field is left unchanged and
                        // only a warning is logged.
                        if(res == null)
                            ConsoleLogger.warn("There seems to be an issue with the config \"" + key + "\". Have a look in your config.yml", "Main");
                        else
                            f.set(null, res);

                    } catch (Exception e) {
                        // Reflection or conversion errors are caught per key, so one bad entry
                        // does not stop the remaining keys from loading.
                        ConsoleLogger.warn("There seems to be an issue with the config \"" + key + "\". Have a look in your config.yml", "Main");
                        e.printStackTrace();
                    }
                }
            }
        };

        // The two passes must run in this order so loadFirst values are already set when the
        // second pass converts the rest.
        consumer.accept(true);
        consumer.accept(false);

        // On success the raw version string from the file is forwarded, which postLoad uses to
        // name the backup folder.
        return postLoad(user, silentNext, backup, versionSwap, version);
    }

    /**
     * Public entry that always checks storage, i.e. reads config.yml again before reloading the
     * other configs.
     */
    public static boolean reload(boolean backup, @Nullable CommandSender user){
        return reload(backup, user, System.currentTimeMillis(), true);
    }

    public static boolean reload(boolean backup, @Nullable CommandSender user, long reloadTime){
        return reload(backup, user, reloadTime, true);
    }

    /**
     * checkStorage false skips re-reading config.yml; postLoad's backup thread uses that after it
     * has already saved the file.
     */
    private static boolean reload(boolean backup, @Nullable CommandSender user, long reloadTime, boolean checkStorage){
        MBedwars.checkState();

        // runningReloads only drops in endReload, so until that is called every further reload
        // returns false here.
        if (runningReloads >= MAX_RELOADS)
            return false;

        // reloading is locked right now
        if(ConfigFiles.reloadLock.isLocked()){
            // While the reload lock is held the pending config update is cancelled and nothing is
            // reloaded.
            ConfigUpdater.cancel(true, true, true, true);
            return false;
        }

        synchronized(FILE) {
            // load returns true on a version change; then postLoad's backup thread will save and
            // call reload itself, so this call stops here to avoid reloading twice. The call
            // passes true as load's backup flag and this method's backup value as silentNext.
            if(checkStorage && load(true, backup, user, false))
                return false;
        }

        // Runs after load so versionChanged reflects the file just read.
        ConfigUpdater.update(versionChanged);

        // The flags are set before the individual configs load so isSilent and endReload see this
        // reload's values.
        silentLoad = backup;
        runningReloads++;
        reloadSender = user;
        reloadStartTime = reloadTime;

        // The remaining configs are loaded in a fixed order on the calling thread; the ranking
        // block below is queued onto the main thread instead.
        ShopConfig.load();
        SpawnerConfig.loadSpawners();
        LobbyHotbarConfig.load();
        UpgradeConfig.load();
        SoundsConfig.load();
        CosmeticsConfig.load();
        // Ranking signs and listener priority touch the game world and event system, so they run
        // on the main thread rather than the caller's thread.
        MainThreadRunner.run(() -> {
            // With backup set the sign refresh is skipped, and so is the listener priority update
            // at the end of this task.
            if(backup)
                return;

            // Fresh cache filled by RankingLoader; each slot in entries is one rank position, and
            // empty slots are null.
            final RankingData cache = new RankingData();

            // All signs are removed under the list's lock so another thread cannot change the list
            // while it is iterated.
            synchronized (ConfigFiles.rankingSigns) {
                for(RankingSign sign : ConfigFiles.rankingSigns)
                    sign.remove();
            }

            RankingLoader.fill(cache);

            // ranking signs
            for (int i = 0; i < cache.entries.length; i++) {
                final RankingData.Entry data = cache.entries[i];

                if(data == null)
                    continue;

                // Copied into an effectively final variable because the asynchronous callbacks
                // below capture it.
                final int index = i;

                // load player name and stats
                PlayerStatsCache.fetch(data.uuid, stats -> {
                    // check if player has changed
                    if(RankingSignData.shown[index] == stats)
                        return;

                    // Recorded before the name lookup so a later callback for the same rank sees
                    // it as already shown.
                    RankingSignData.shown[index] = stats;

                    PlayerProperties.fetch(data.uuid, values -> {
                        final String name;

                        // The username property may be absent; "?" is shown on the sign in that
                        // case.
                        name = (String) values.get("bedwars:username").orElse("?");

                        // Only the first three ranks have signs: index 0 updates signs for rank 1,
                        // index 2 for rank 3.
                        if (index < 3) {
                            // ranking signs
                            for (Iterator<?> it = ConfigFiles.getRankingSigns(index + 1); it.hasNext(); ) {
                                final RankingSign sign = (RankingSign) it.next();

                                sign.setPlayer(stats, name);
                                sign.update();
                            }
                        }
                    });
                });

                // update the sign
                ConfigFiles.updateBlocks(BlockType.RANKING_SIGN);
            }

            // Applies the configured priority to the chat listener once the new value has been
            // loaded.
            ParseUtil.setListenerPriority(AsyncPlayerChatEvent.class, ChatListener.class, ConfigValue.chat_event_listener_priority);
        });
        GuiConfig.load();
        ScoreboardConfig.load();
        TeamColorsConfig.load();
        SpecialItemsConfig.load();
        ArenaVotingConfig.load();
        SpectatorHotbarConfig.loadSpectatorHotbar();

        // Prepares the data folder after all configs are loaded.
        FileSetup.prepare(ConfigFiles.DATA_FOLDER);

        // Hooks are reloaded last so they see the final state of every config.
        ConfigFiles.hookManager.reload();

        return true;
    }

    /**
     * Always runs after a load attempt, even a failed parse, so the auto cloner and storage are
     * (re)started each time; returns versionSwap unchanged.
     */
    public static boolean postLoad(final CommandSender user, boolean silentNext, boolean backup, boolean versionSwap, @Nullable String version) {
        // start the task again
        ConfigFiles.autoCloner.setCancelled(false);

        // The cancel flag is reset first so run is not blocked by an earlier cancellation; when
        // cloning is disabled the task is stopped instead.
        if(ConfigValue.auto_cloning_enabled)
            ConfigFiles.autoCloner.run();
        else
            ConfigFiles.autoCloner.stop();


        // loaded only becomes true after the first reload finishes, so hooks are enabled on the
        // first startup and not on later loads.
        if(!loaded) // first startup
            ConfigFiles.hookManager.enable();

        // tell user about creating a v-backup
        if (versionSwap && backup) {
            // Copied into a final local because the thread lambda captures it.
            final String fversion = version;

            // The backup runs on its own thread since copying the folder blocks until done; the
            // save and reload that follow run on that thread too.
            new ManagedThread(ManagedThread.ThreadKind.BACKUP, () -> {
                // Backup folder is named after the old version, e.g. "u-4.0" for a file that said
                // version 4.0, or "u-unknown" when there was no version.
                final String verName = "u-" + (fversion != null ? fversion : "unknown");
                final FolderBackup fb = new FolderBackup(verName);

                ConsoleLogger.log("New version detected! Creating backup of your folder... (" + ConfigFiles.relativePath(fb.getFile()) + ")");

                // create returns the elapsed time, or null on failure, which is logged as a
                // possible name clash.
                final Long t = fb.create(); // this will make the thread hold

                // Saving after the backup rewrites config.yml with the current version, so the
                // next load no longer sees a version change.
                if (t != null)
                    ConsoleLogger.log("Finished in " + StringUtil.formatTime(t));
                else // null = already exists?
                    ConsoleLogger.log("Failed! (Maybe a file with the name already exists?)");

                // auto-save config
                save();

                // reload with the saved config
                reload(silentNext, user, System.currentTimeMillis(), false);
            }).start();
        }

        // replace the storage
        if(ConfigFiles.storage != null)
            ConfigFiles.storage.shutdown();

        // The old storage is shut down first, then a new one is built from the freshly loaded
        // config; a null result falls back to local storage.
        ConfigFiles.storage = AbstractStorage.createFromConfig();

        if(ConfigFiles.storage == null)
            ConfigFiles.storage = new LocalStorage();

        // Last resort when even local storage cannot start: the plugin disables itself.
        final Runnable fatalError = () -> {
            ConfigFiles.storage.getLogger().warning("Fatal error. Failed to even start local service. Shutting down the plugin");
            Bukkit.getPluginManager().disablePlugin(MBedwars.instance);
        };
        // A local storage that fails is fatal; any other type is replaced by local storage, and if
        // that also fails to start or throws, the plugin is disabled.
        final Runnable errHandle = () -> {
            if (ConfigFiles.storage.getType() == AbstractStorage.Type.LOCAL) {
                fatalError.run();
            } else{
                try {
                    // fall back to local
                    ConfigFiles.storage.getLogger().warning("Failed to start the service. Falling back to local");

                    ConfigFiles.storage = new LocalStorage();
                    if(!ConfigFiles.storage.start(false))
                        fatalError.run();

                } catch(Throwable t2){
                    t2.printStackTrace();
                    fatalError.run();
                }
            }
        };

        // start returning false and start throwing are handled the same way through errHandle.
        try { // connect to the storage
            if(!ConfigFiles.storage.start(false))
                errHandle.run();
        } catch(Throwable t){
            t.printStackTrace();
            errHandle.run();
        }

        ConfigFiles.storage.getLogger().info("Successfully established a connection with the storage");

        return versionSwap;
    }

    /**
     * Locks on FILE so a save never overlaps a load or another save.
     */
    public static void save(){
        synchronized(FILE){
            saveNow();
        }
    }

    /**
     * Unsynchronized writer; callers must already hold the lock on FILE, as save does.
     */
    public static void saveNow(){
        // The version is written first so loadNow can compare it with the running version on the
        // next read.
        final YamlConfigurationDescriptor c = new YamlConfigurationDescriptor();

        c.set("version", MBedwars.getVersion());
        c.addEmptyLine();

        // time for a nice to looking config.yml
        c.addComment("888b     d888 888888b.                 888                                               ");
        c.addComment("8888b   d8888 888  \"88b                888                                              ");
        c.addComment("88888b.d88888 888  .88P                888                                               ");
        c.addComment("888Y88888P888 8888888K.   .d88b.   .d88888 888  888  888  8888b.  888d888 .d8888b        ");
        c.addComment("888 Y888P 888 888  \"Y88b d8P  Y8b d88\" 888 888  888  888     \"88b 888P\"   88K        ");
        c.addComment("888  Y8P  888 888    888 88888888 888  888 888  888  888 .d888888 888     \"Y8888b.      ");
        c.addComment("888   \"   888 888   d88P Y8b.     Y88b 888 Y88b 888 d88P 888  888 888          X88      ");
        c.addComment("888       888 8888888P\"   \"Y8888   \"Y88888  \"Y8888888P\"  \"Y888888 888      88888P' ");
        c.addComment("                                                ________ __");
        c.addComment("                                               / ____/ // /");
        c.addComment("                .--.--..-----..----.          /___ \\/ // /_");
        c.addComment("                |  |  ||  -__||   _| __      ____/ /__  __/");
        c.addComment("                 \\___/ |_____||__|  |__|    /_____(_)/_/");
        c.addEmptyLine();
        c.addComment("Thank you for your decision to use Example Studio's Bedwars.");
        c.addComment("Did you get stuck at one point, or are you looking for a tutorial for setting up this plugin?");
        c.addComment("Then you might want to check out the Wiki: https://wiki.plugin-docs.example/");
        c.addComment("###########################################################################");

        c.addEmptyLine();
        c.addEmptyLine();
        c.addEmptyLine();

        // Fields are written in the order reflection returns them, each preceded by its optional
        // section headline and comments.
        for (final Field f : ConfigValue.class.getDeclaredFields()){
            if(!f.isAnnotationPresent(ConfigValue.Entry.class)) // means: no config
                continue;

            // section headline
            if(f.isAnnotationPresent(ConfigValue.Section.class)){
                final String headline = f.getAnnotation(ConfigValue.Section.class).title();

                c.addEmptyLine();
                c.addEmptyLine();
                c.addComment("========== " + headline + " ==========");
            }

            final ConfigValue.Entry annotation = f.getAnnotation(ConfigValue.Entry.class);
            final String key = f.getName().replace("_", "-");

            // A blank line separates commented entries from the previous one; uncommented entries
            // follow directly.
            if (annotation.comments().length > 0)
                c.addEmptyLine();

            for(String line : annotation.comments())
                c.addComment(line);

            // Lists every known id as comment lines. The ", " separator is appended before the
            // length check, so a line flushed because adding the next id would reach 150
            // characters ends with ", " and the next line starts with that id.
            if(annotation.listIds()) {
                final StringBuilder b = new StringBuilder();
                boolean skipped1 = false;

                for (String id : KnownIds.ALL) {
                    if(!skipped1){
                        skipped1 = true;
                    } else
                        b.append(", ");

                    if(b.length() + id.length() >= 150) {
                        c.addComment(b.toString());
                        b.setLength(0);
                    }

                    b.append(id);
                }

                if(b.length() > 0)
                    c.addComment(b.toString());
            }

            // Needed so private fields can be read; the argument to get is ignored for static
            // fields.
            f.setAccessible(true);
            Object value = null;

            try {
                value = f.get(ConfigValue.class);

                // A null field is reported through the catch below, so that key is left out of the
                // written file instead of aborting the save.
                if(value == null)
                    throw new NullPointerException("Config field is null '" + key + "' THIS IS A BUG, please report it to us.");

                value = serialize(f.getType(), value, f, annotation);

                c.set(key, value);
            } catch (Exception e) {
                ConsoleLogger.warn("Failed to save config '" + key + "'. THIS IS A BUG, please report it to us.", "Main");

                e.printStackTrace();
            }
        }

        // Written as UTF-8 to match how loadNow reads it back.
        try(Writer writer = Files.newBufferedWriter(ConfigFiles.CONFIG.toPath(), StandardCharsets.UTF_8)){
            writer.write(c.saveToString());

        } catch(IOException e){
            e.printStackTrace();
        }
    }

    @Nullable
    public static Object deserialize(Field f, Class<?> type, String stringValue, Object objValue, ConfigValue.Entry annotation){
        if(type == boolean.class || type == Boolean.class){
            if(objValue instanceof Boolean)
                return objValue;
        } else if(type == int.class || type == Integer.class) {
            return StringUtil.parseInt(stringValue);
        } else if(type == double.class || type == Double.class){
            return StringUtil.parseDouble(stringValue);
        } else if(type == float.class || type == Float.class){
            return StringUtil.parseFloat(stringValue);
        } else if(type == long.class || type == Long.class){
            return StringUtil.parseLong(stringValue);
        } else if(type == String.class){
            // Lowercasing happens before colour translation, so colour codes are lowercased too.
            if(annotation.lowerCase())
                stringValue = stringValue.toLowerCase();
            if(annotation.colored())
                stringValue = ParseUtil.translateColors(stringValue);

            return stringValue;
        } else if(type == ItemStack.class){
            final ItemStack drop = ItemUtils.parse(stringValue);

            if(drop != null)
                return drop;
            else
                ConsoleLogger.warn("Failed to parse ItemStack \"" + stringValue + "\"", "Main");

        } else if(type == Material.class){
            final Material material = MaterialNames.parse(stringValue);

            if(material != null)
                return material;
            else
                ConsoleLogger.warn("Failed to parse Material \"" + stringValue + "\"", "Main");

        } else if(type == DyeColor.class){
            final DyeColor color = ParseUtil.parseDyeColor(stringValue);

            if(color != null)
                return color;
            else
                ConsoleLogger.warn("Failed to parse DyeColor \"" + stringValue + "\"", "Main");

        } else if(type == PotionEffect.class){
            // Format is type:duration:level, e.g. "SPEED:200:2" gives SPEED for 200 ticks with
            // amplifier 1, because the level is stored one lower.
            final String[] args = stringValue.split(":");

            if(args.length == 3){
                if(!StringUtil.isInteger(args[1]) || !StringUtil.isInteger(args[2]))
                    ConsoleLogger.warn(args[1] + " or " + args[2] + " isn't a valid number", "Main");
                else {
                    final PotionEffectType type2 = PotionEffectType.getByName(args[0]);

                    if(type2 != null)
                        return new PotionEffect(type2, Integer.parseInt(args[1]), Integer.parseInt(args[2]) - 1);
                    else
                        ConsoleLogger.warn(args[0] + " isn't a valid effect type", "Main");
                }
            } else
                ConsoleLogger.warn(stringValue + "\" has " + args.length + " :, but 3 are needed", "Main");

        } else if(type == PlayerStatSet.class){
            final Optional<PlayerStatSet> set = Registries.PlayerStatSetParser.parse(stringValue);

            if(set.isPresent())
                return set.get();
            else
                ConsoleLogger.warn("Unknown stat set \"" + stringValue + "\"", "Main");

        } else if(type == PersistentBlockData.class){
            final PersistentBlockData d = PersistentBlockData.parse(stringValue);

            if(d != null)
                return d;
            else
                ConsoleLogger.warn("Failed to parse block data \"" + stringValue + "\"", "Main");

        } else if(type == SpeedTypes.SpeedType.class){
            // Format is name:speed, e.g. "&aFast:1.5"; the name gets colour codes translated and
            // parts after the second are ignored, so a colon inside the name splits it.
            final String[] args = stringValue.split(":");

            if(args.length >= 2){
                if(!StringUtil.isFloat(args[1]))
                    ConsoleLogger.warn("Speed value in a SpeedType isn't a number", "Main");
                else
                    return new SpeedTypes.SpeedType(ParseUtil.translateColors(args[0]), Float.parseFloat(args[1]));
            } else
                ConsoleLogger.warn("SpeedTypes requires at least 2 paramter", "Main");


        } else if(Collection.class.isAssignableFrom(type)){
            // The declared type is a collection but the YAML value is not, so the entry is
            // rejected.
            if(!Collection.class.isAssignableFrom(objValue.getClass()))
                return null;

            final Collection<?> data = (Collection<?>) objValue;
            // Element type comes from the field's generic signature, e.g. String for a
            // List<String>.
            final Class<?> fillType = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            Collection<Object> res;

            // Lists become ArrayList, sets of enums EnumSet, other sets HashSet; any other
            // collection type throws, which loadNow catches and logs.
            if(List.class.isAssignableFrom(type))
                res = new ArrayList<>();
            else if(Set.class.isAssignableFrom(type)) {
                if(Enum.class.isAssignableFrom(fillType))
                    res = EnumSet.noneOf((Class) fillType);
                else
                    res = new HashSet<>();

            } else
                throw new IllegalStateException("Unable to deserialize " + f.getName());

            // Null elements and elements that fail conversion are dropped silently, so the result
            // may be shorter than the YAML list.
            for(Object raw : data){
                if(raw == null)
                    continue;

                final Object obj = deserialize(f, fillType, raw.toString(), raw, annotation);

                if(obj != null)
                    res.add(obj);
            }

            return res;

        } else if(Map.class.isAssignableFrom(type)){
            // A YAML list such as ["a:b", "c:d"] becomes {a=b, c=d}; items without a colon are
            // skipped, parts after the second are ignored, and values stay plain strings
            // regardless of the field's declared type.
            if(objValue instanceof List<?>){
                final Map<String, String> map = new HashMap<>();

                for(String raw : (Collection<String>) objValue){
                    final String[] args = raw.split(":");

                    if(args.length >= 2)
                        map.put(args[0], args[1]);
                }

                return map;

            } else if(MemorySection.class.isAssignableFrom(objValue.getClass())){
                final MemorySection sec = (MemorySection) objValue;
                final Type[] fillType = ((ParameterizedType) f.getGenericType()).getActualTypeArguments();
                final Class<?> keyType = (Class<?>) fillType[0];
                final Class<?> valueType = (Class<?>) fillType[1];
                Map<Object, Object> map;

                // A ConcurrentMap field gets a ConcurrentHashMap, so the assigned value matches
                // the field's declared type.
                if(ConcurrentMap.class.isAssignableFrom(type))
                    map = new ConcurrentHashMap<>();
                else
                    map = new HashMap<>();

                for(String key : sec.getKeys(false)){
                    final Object objKey = deserialize(f, keyType, key, key, annotation);

                    if(objKey == null)
                        continue;

                    Object v = sec.get(key);
                    v = deserialize(f, valueType, v.toString(), v, annotation);

                    if(v == null)
                        continue;

                    map.put(objKey, v);
                }

                return map;
            }

        } else if(type == Pair.class){
            final Type[] fillType = ((ParameterizedType) f.getGenericType()).getActualTypeArguments();
            final Class<?> keyType = (Class<?>) fillType[0];
            final Class<?> valueType = (Class<?>) fillType[1];

            // Only Pair<SkinVariant, SkinData> is supported; any other pair falls through to null.
            if(keyType == SkinVariant.class && valueType == SkinData.class)
                return parseEntityType(stringValue);

        } else if(type.isEnum()){
            // Spaces, hyphens and underscores are removed on both sides and case is ignored, so
            // "bungee-cord" matches BungeeCord.
            stringValue = stringValue.replaceAll("[ \\-_]", "");

            for(Object obj : type.getEnumConstants()){
                final String name = ((Enum<?>) obj).name().replaceAll("[ \\-_]", "");

                if(name.equalsIgnoreCase(stringValue))
                    return obj;
            }
        }

        return null;
    }

    @Nullable
    public static Object serialize(Class<?> type, Object objValue, Field f, ConfigValue.Entry annotation){
        if(type == String.class){
            String stringValue = objValue.toString();

            if(annotation.lowerCase())
                stringValue = stringValue.toLowerCase();
            if(annotation.colored())
                stringValue = ParseUtil.reverseColors(stringValue);
            return stringValue;

        } else if(type == ItemStack.class){
            return ItemUtils.serialize((ItemStack) objValue);

        } else if(type == Material.class){
            return MaterialNames.getName((Material) objValue);

        } else if(type == DyeColor.class){
            return ((DyeColor) objValue).name();

        } else if(type == PotionEffect.class){
            final PotionEffect e = (PotionEffect) objValue;

            return e.getType().getName() + ":" + e.getDuration() + ":" + (e.getAmplifier() + 1);

        } else if(type == PlayerStatSet.class){
            return ((PlayerStatSet) objValue).getId();

        } else if(type == PersistentBlockData.class){
            return ((PersistentBlockData) objValue).getAsString();

        } else if(type == SpeedTypes.SpeedType.class){
            final SpeedTypes.SpeedType d = (SpeedTypes.SpeedType) objValue;

            return ParseUtil.reverseColors(d.displayName) + ":" + d.speed;

        } else if(Collection.class.isAssignableFrom(type)){
            final List<Object> data = new ArrayList<>();
            final Collection<?> list = (Collection<?>) objValue;
            final Class<?> fillType = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];

            // Each element is serialized and stored as its string form, so a saved list always
            // holds strings.
            for(Object raw : list)
                data.add(serialize(fillType, raw, f, annotation).toString());

            return data;

        } else if(Map.class.isAssignableFrom(type)){
            // Maps are written as a nested section; entries whose key serializes to null are
            // skipped.
            final MemorySection sec = new MemoryConfiguration();
            final Map<?, ?> map = (Map<?, ?>) objValue;
            final Type[] fillType = ((ParameterizedType) f.getGenericType()).getActualTypeArguments();
            final Class<?> keyType = (Class<?>) fillType[0];
            final Class<?> valueType = (Class<?>) fillType[1];

            for(Map.Entry<?, ?> e : map.entrySet()){
                Object key = serialize(keyType, e.getKey(), f, annotation);
                final Object value = serialize(valueType, e.getValue(), f, annotation);

                if(key == null)
                    continue;

                sec.set(key.toString(), value);
            }

            return sec;

        } else if(type == Pair.class){
            final Pair<?, ?> pair = (Pair<?, ?>) objValue;
            final Object key = pair.getKey();
            final Object value = pair.getValue();

            if(key instanceof SkinVariant && value instanceof SkinData)
                return serializeEntityType(new Pair<SkinVariant, SkinData>((SkinVariant) key, (SkinData) value));

            // Any pair other than skin variant and skin data has no text form and yields null.
            return null;

        } else if(type.isEnum()){
            return objValue.toString();
        }

        return objValue;
    }

    /**
     * Splits on commas without trimming, so "IRON_INGOT,goldingot" gives IRON_INGOT and
     * GOLD_INGOT, while "IRON_INGOT, GOLD_INGOT" misses the second because of the space. Names
     * match case-insensitively, with or without underscores; null input returns null.
     */
    public static List<Material> parseMaterials(String str){
        if(str == null)
            return null;

        final List<Material> materials = new ArrayList<>();

        for (String raw : str.split(",")) {
            for (final Material material : MaterialNames.byName.values()) {
                if (material.name().equalsIgnoreCase(raw) || material.name().replace("_", "").equalsIgnoreCase(raw))
                    materials.add(material);
            }
        }

        return materials;
    }

    /**
     * True when the current reload was started with its backup flag, which skipped the
     * ranking-sign refresh.
     */
    public static boolean isSilent(){
        return silentLoad;
    }

    // marks one running reload as finished
    public static void endReload(){
        // Decrements without a lower bound; the finishing work below only runs when the count
        // reaches exactly zero.
        runningReloads--;

        // is it time to run tasks?
        if(runningReloads == 0 && MBedwars.getState().isTaskable()){
            // send message to the user
            if(reloadSender != null)
                IdBuilder.of(UpgradeMessage.Configurations_Reload_End).placeholder("time", (System.currentTimeMillis() - reloadStartTime) / 1000D + "").send(reloadSender);

            // Sender and start time are copied before being reset, because the queued main-thread
            // task runs later and must still report them.
            final CommandSender sender = reloadSender;
            final long startTime = reloadStartTime;

            reloadSender = null;
            reloadStartTime = -1;

            // catch up events
            MainThreadRunner.run(() -> {
                // Set on the main thread before listeners run, so code they trigger already sees
                // the configs as loaded.
                loaded = true;

                for(ReloadListener entry : Registries.reloadListeners.getAll())
                    entry.onConfigsLoaded();

                PendingEvents.run();

                // Each task is run in its own try block so a failing task does not prevent the
                // rest; the queue is iterated without being emptied.
                for(Runnable r : afterLoadTasks) {
                    try {
                        r.run();
                    } catch(Throwable t){
                        t.printStackTrace();
                    }
                }

                // Event carries the elapsed milliseconds and whether the reload was not silent.
                Bukkit.getPluginManager().callEvent(new ConfigsLoadEvent(sender, (System.currentTimeMillis() - startTime), !silentLoad));
            });
        }
    }

    @Nullable
    public static Pair<SkinVariant, SkinData> parseEntityType(String data){
        try {
            String rawType = data;
            SkinVariant type = null;
            SkinData skinData = null;

            for(int i=0; i<data.length(); i++){
                char ch = data.charAt(i);

                if(ch == '[' || ch == '{'){
                    rawType = data.substring(0, i);
                    data = data.substring(i + 1, data.length() - 1);
                    break;
                }
            }

            switch(rawType.toLowerCase()){
                case "villager":
                    type = SkinVariant.VILLAGER;
                    skinData = new VillagerData();
                    break;

                case "armorstand":
                    type = SkinVariant.ARMOR_STAND;
                    // The braces stripped above are put back because ArmorStandData.parse receives
                    // the full braced form.
                    skinData = ArmorStandData.parse("{" + data + "}");
                    break;

                case "npc":
                    // "self" selects the NPC_SELF variant; any other argument must be a valid UUID
                    // or the entry is rejected with a warning.
                    if(data.equalsIgnoreCase("self")){
                        type = SkinVariant.NPC_SELF;
                        skinData = new NpcData();

                    } else{
                        if(!StringUtil.isUUID(data)) {
                            ConsoleLogger.warn("Config: ENTITY TYPE - NPC: UUID argument is not valid!", "Main");
                            return null;
                        }

                        type = SkinVariant.NPC;
                        skinData = new NpcData().setUuid(UUID.fromString(data));
                    }

                    break;

                default:
                    ConsoleLogger.warn("Config: ENTITY TYPE - Unkown type \"" + rawType + "\"", "Main");
                    break;
            }

            // An unknown type name leaves type null, so null is returned after the warning.
            return type != null ? new Pair<>(type, skinData) : null;

        } catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Inverse of parseEntityType; the armor stand text appends whatever ArmorStandData.serialize
     * returns, and the NPC text writes its UUID in brackets.
     */
    public static String serializeEntityType(Pair<SkinVariant, SkinData> pair){
        switch(pair.getKey()){
            case VILLAGER:
                return "Villager";
            case ARMOR_STAND:
                return "ArmorStand" + ((ArmorStandData) pair.getValue()).serialize();
            case NPC_SELF:
                return "NPC[self]";
            case NPC:
                return "NPC[" + ((NpcData) pair.getValue()).uuid.toString() + "]";
            default:
                throw new IllegalStateException("Unsupported hologram type");
        }
    }

    /**
     * Zero means no reload is counted as running.
     */
    public static int getRunningReloads(){
        return runningReloads;
    }

    public static boolean isLoaded(){
        return loaded;
    }

    /**
     * Overrides the flag that postLoad uses to decide whether to enable hooks.
     */
    public static void setLoaded(boolean loaded){
        Config.loaded = loaded;
    }

    /**
     * Returns the live queue, so tasks added here run at the end of the next reload that finishes.
     */
    public static Queue<Runnable> getAfterLoadTasks(){
        return afterLoadTasks;
    }
}
