/*
 * Reads, writes and applies the main YAML config by reflection over the annotated static fields of
 * Config2, converting each value between its YAML form and its Java type. A reload first reads the
 * values under the configFile lock, then stops any old storage backend and starts the one the
 * config selects, then runs the dependent loaders and arena loading. Arena loading ends in
 * finishLoad, which lowers reloadDepth and, at zero, marks the configs loaded, runs queued tasks
 * and fires ConfigsLoadEvent on the main thread. When the stored version differs and updating was
 * asked for, the plugin folder is backed up, config.yml is rewritten from the fields and the
 * reload resumes without reading values again. The reload depth, sender, start time, initial flag
 * and pending tasks are static state shared by these steps.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.ConfigsLoadEvent;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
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
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ConfigManager2 {

    /**
     * Also the monitor that reload, load and save lock on; Java monitors are re-entrant, so
     * loadConfig can call save() while it already holds this lock.
     */
    public static final File configFile = DataFiles.config;
    /**
     * With a limit of one, reloadInternal refuses a new reload while reloadDepth is still 1, that
     * is until finishLoad of the previous reload has run.
     */
    private static final int MAX_RELOAD_DEPTH = 1;

    /**
     * Raised in reloadInternal before arena loading and lowered in finishLoad; volatile so reads
     * from other threads see the latest count.
     */
    @Getter
    private static volatile int reloadDepth = 0;
    /**
     * Held only between reloadInternal and finishLoad, which sends the finish message to it and
     * then resets it to null.
     */
    private static CommandSender reloadSender;
    /**
     * A System.currentTimeMillis() value taken at reload start; -1 while no reload is running.
     */
    private static long reloadStartTime = -1;
    /**
     * Whether the current reload is the startup load; the main-thread task in reloadInternal skips
     * statues and listener priority when it is set, and finishLoad passes its negation to
     * ConfigsLoadEvent.
     */
    @Getter
    private static boolean initial;
    /**
     * Set to true on the main thread by finishLoad once a reload completes.
     */
    @Getter
    @Setter
    private static boolean configsLoaded = false;
    /**
     * Run once by finishLoad on the main thread after configsLoaded is set, then cleared.
     */
    @Getter
    private static Queue<Runnable> pendingTasks = new ArrayDeque<>();
    /**
     * Set by loadConfig to whether the stored version differs from the running one; reloadInternal
     * passes it to ConfigReloader.beforeReload.
     */
    private static boolean versionChanged = false;
    /**
     * Guards the one-time default placeholder registration in reloadInternal.
     */
    private static boolean defaultPlaceholdersRegistered = false;

    /**
     * Only reads values into Config2 and reselects the storage backend; none of the dependent
     * loaders run, reloadDepth is untouched, and no update backup is made because update is false.
     */
    public static boolean reload() {
        synchronized (configFile) {
            return loadConfig(false, false, null, false);
        }
    }

    /**
     * Locked entry to loadConfig; forceConfig silences the messages about missing keys.
     */
    public static boolean load(final boolean update, final boolean initial,
                               @Nullable final CommandSender sender,
                               final boolean forceConfig) {
        synchronized (configFile) {
            return loadConfig(update, initial, sender, forceConfig);
        }
    }

    // returns true if the loaded config belongs to another version
    private static boolean loadConfig(final boolean update, final boolean initial,
                                      @Nullable final CommandSender sender,
                                      final boolean forceConfig) {
        // With no config.yml but a legacy config present, the legacy values are copied into the
        // fields and the legacy version is passed on as outdated. With neither file, the current
        // field defaults are written first and then read back below.
        if (!DataFiles.config.exists()) {
            // This return skips reading config.yml entirely; with update set, checkVersion's
            // backup task then writes config.yml from the fields.
            if (DataFiles.legacyConfig.exists())
                return checkVersion(sender, initial, update, true, ConfigLoader.loadConfig());
            else
                save();
        }

        // Read with UTF-8 so non-ASCII text in messages loads the same whatever the platform
        // charset is.
        final YamlConfiguration c = new YamlConfiguration();
        try (final Reader reader = Files.newBufferedReader(DataFiles.config.toPath(), StandardCharsets.UTF_8)) {
            c.load(reader);
        } catch (final Exception e) {
            Logger.error("The following error is likely NOT a bug. There is a mistake in your config.yml file. " +
                "The error below should help you find the mistake.", "Main");
            e.printStackTrace();
            
            // On a syntax error no value is taken over, the fields keep what they held, and
            // outdatedVersion is false, so no backup or rewrite overwrites the broken file.
            return checkVersion(sender, initial, update, false, null);
        }
        
        // check version
        final String loadedVersion = c.getString("version");
        // A missing version key counts as changed too; the result is both stored in versionChanged
        // and handed on to checkVersion.
        final boolean updated = versionChanged = loadedVersion == null || !loadedVersion.equals(MBedwars.getVersion());

        // load values
        final Consumer<Boolean> load = sync -> {
            for (Field f : Config2.class.getDeclaredFields()) {
                if (f.isAnnotationPresent(ConfigDoc.class)) {
                    final ConfigDoc anno = f.getAnnotation(ConfigDoc.class);

                    if (anno.sync() == sync) {
                        // Keys are field names with underscores turned into hyphens, e.g. a field
                        // auto_cloning_enabled is read from "auto-cloning-enabled".
                        final String path = f.getName().replace("_", "-");
                        Object value = null;
                        // value holds the raw YAML object, used by collections, maps and booleans;
                        // key holds its string form, used by the scalar parsers.
                        String key = null;

                        // The former key is only consulted when the main key is absent.
                        if (!c.contains(path)) {
                            // Former keys go through the same underscore-to-hyphen mapping; an
                            // empty oldKey means there is none.
                            final String oldPath = anno.oldKey().replace("_", "-");

                            if (!oldPath.isEmpty() && c.contains(oldPath)) {
                                value = c.get(oldPath);
                                key = c.getString(oldPath);
                            }
                        } else {
                            value = c.get(path);
                            key = c.getString(path);
                        }

                        // Without a value the field keeps its current value; a required key is
                        // reported as an error on an unchanged version and as newly added after a
                        // version change, while forced or optional fields stay silent.
                        if (value == null) {
                            if (!forceConfig && !anno.optional()) {
                                if (!updated)
                                    Logger.error("Your config seems to be missing the config called " + path + "'. Have a look in your config.yml", "Main");
                                else
                                    Logger.info("New config added during update to " + MBedwars.getVersion() + ": " + path, "Main");
                            }
                        } else {
                            try {
                                value = deserializeField(f, f.getGenericType(), key, value, anno);

                                // A null from deserializeField means the text could not be
                                // converted, and the field keeps its previous value.
                                if (value == null)
                                    Logger.error("There seems to be an issue with the config \"" + path + "\". Have a look in your config.yml", "Main");
                                else
                                    f.set(null, value);
                            } catch (final Exception e) {
                                Logger.error("There seems to be an issue with the config \"" + path + "\". Have a look in your config.yml", "Main");
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };

        // Fields with sync() true are set in a first pass and all others in a second, so the first
        // group already holds its loaded values while the second is parsed.
        load.accept(true);
        load.accept(false);

        // check for new version
        return checkVersion(sender, initial, update, updated, loadedVersion);
    }

    public static boolean reload(final boolean initial, @Nullable final CommandSender sender) {
        // Takes the current time as start, so the reported duration counts from this call.
        return reloadInternal(initial, sender, System.currentTimeMillis(), true);
    }

    public static boolean reload(final boolean initial, @Nullable final CommandSender sender, final long startTime) {
        return reloadInternal(initial, sender, startTime, true);
    }

    /**
     * loadValuesFirst false is used by the update path in checkVersion, where the values were read
     * already and config.yml has been rewritten after the backup.
     */
    private static boolean reloadInternal(final boolean initial, @Nullable final CommandSender sender, final long startTime, final boolean loadValuesFirst) {
        // Runs before the depth check, so it also happens for a reload that is then refused.
        DataFiles.prepare();

        if (reloadDepth >= MAX_RELOAD_DEPTH)
            return false;

        // While the setup wizard still waits for its setup, the reload is handed to ConfigReloader's
        // queue and this call reports false.
        if (ServiceRegistry.setupWizard.isLoading()) {
            ConfigReloader.queueReload(true, true, true, true);
            return false;
        }

        synchronized (configFile) {

            // load config
            if (loadValuesFirst) {
                // True means the config is from another version: this call stops here, and because
                // update is passed as true, checkVersion's backup task calls reloadInternal again
                // with loadValuesFirst false; reloadDepth has not been raised yet, so that call
                // passes the depth check.
                if (load(true, initial, sender, false))
                    return false;
            }
        }

        // configs reloader
        ConfigReloader.beforeReload(versionChanged);

        // store reload state
        ConfigManager2.initial = initial;
        // From here until finishLoad the depth is 1, so further reloads return false at the depth
        // check.
        reloadDepth++;
        ConfigManager2.reloadSender = sender;
        ConfigManager2.reloadStartTime = startTime;

        // configs
        ServiceRegistry.cloningManager.stop();
        // The cloning manager is always stopped first, so switching cloning off takes effect on
        // reload; when it is off, stale worlds are cleaned up instead of cloning being restarted.
        if (Config2.auto_cloning_enabled)
            ServiceRegistry.cloningManager.run();
        else
            ServiceRegistry.cloningManager.cleanupStaleWorlds();

        // The default placeholders are registered at the first load only, so later reloads do not
        // register them twice (on a first start that is the load at the setup's end, which has
        // marked the configs loaded already).
        if (!defaultPlaceholdersRegistered) {
            ServiceRegistry.placeholderManager.registerDefaultPlaceholders();
            defaultPlaceholdersRegistered = true;
        }

        HubSettings.load();
        SpawnersConfig.load();
        ShopConfig.load();
        ChatColors.load();
        ShopLayoutConfig.load();
        // finishLoad is handed over as the completion callback, so the depth drop, the finish
        // message and ConfigsLoadEvent all wait for arena loading to call it.
        ArenaStorage2.loadAll(ConfigManager2::finishLoad);

        // Ranking statues and the chat listener priority are applied on the main thread, and only
        // on reloads, never on the startup load.
        Scheduler.runOnMainThread(() -> {
            if (initial)
                return;

            RankingStatueConfigLoader.loadRankingStatues();
            BukkitLookup.changeListenerPriority(AsyncPlayerChatEvent.class, ChatListener.class, Config2.chat_event_listener_priority);
        });

        BedwarsState.load();

        ScoreboardLayouts.loadAll();

        MiscConfig.load();
        ConfigLists.load();
        SoundsConfig.load();
        SpectatorHotbarConfig.load();

        LayoutLoader.loadLayouts(DataFiles.layouts);

        TeamConfig.load();

        // Player picker placeholders are registered on every reload, unlike the default ones.
        ServiceRegistry.placeholderManager.registerPlayerPickerPlaceholders();

        // True means this call started the reload; its completion is signalled later by
        // finishLoad.
        return true;
    }

    /**
     * Returns outdatedVersion unchanged, which loadConfig hands back to its caller; apart from the
     * update backup, every call shuts down any existing storage backend and starts the one chosen
     * by the config.
     */
    public static boolean checkVersion(final CommandSender sender, final boolean initial, final boolean update, final boolean outdatedVersion, @Nullable final String loadedVersion) {
        // create backup of whole plugin folder at once on new version
        if (outdatedVersion && update)
            ServiceRegistry.fileLockManager.execute(() -> {
                // With no stored version the backup is named "u-unknown".
                final String backupName = "u-" + (loadedVersion != null ? loadedVersion : "unknown");
                final Backup backup = new Backup(backupName);

                Logger.log("New version detected! Creating backup of your folder... (" + ConfigUtil.relativePath(backup.getFile()) + ")");

                // createBackup gives the time taken, or null when the backup failed.
                final Long timeTook = backup.createBackup();

                if (timeTook != null)
                    Logger.log("Finished in " + NumberUtil.formatDuration(timeTook));
                else
                    Logger.log("Failed! (Maybe a file with the name already exists?)");

                // Writing config.yml from the fields keeps the old file only in the backup, while
                // the new one gains keys added since and holds only keys that have a Config2
                // field.
                save();

                reloadInternal(initial, sender, System.currentTimeMillis(), false);
            });

        // selecting database
        if (ServiceRegistry.database != null)
            ServiceRegistry.database.shutdown();

        ServiceRegistry.database = Storage.fromConfig();

        // A null from Storage.fromConfig falls back to FileStorage.
        if (ServiceRegistry.database == null)
            ServiceRegistry.database = new FileStorage();

        // disable plugin if failed to even start fallback
        final Runnable fatalError = () -> {
            ServiceRegistry.database.getLogger().warning("Fatal error. Failed to even start local service. Shutting down the plugin");

            Bukkit.getPluginManager().disablePlugin(MBedwars.instance);
        };

        // fallback to local file storage
        final Runnable fallbackLocal = () -> {
            // If the failing backend is already local there is nothing left to fall back to, so
            // the plugin is disabled; otherwise FileStorage is configured instead, and only an
            // exception from it disables the plugin.
            if (ServiceRegistry.database.getBackend() == Storage.StorageType.LOCAL) {
                fatalError.run();
                return;
            }

            try {
                ServiceRegistry.database.getLogger().warning("Failed to start the service. Falling back to local");

                ServiceRegistry.database = new FileStorage();
                ServiceRegistry.database.configure(false);
            } catch (Throwable t) {
                t.printStackTrace();
                fatalError.run();
            }
        };

        // initializing
        try {
            // A false result from configure(false) and an exception from it both go to the local
            // fallback.
            if (!ServiceRegistry.database.configure(false))
                fallbackLocal.run();
        } catch (Throwable t) {
            t.printStackTrace();
            fallbackLocal.run();
        }

        ServiceRegistry.database.getLogger().info("Successfully established a connection with the storage");

        return outdatedVersion;
    }

    /**
     * Locked wrapper around saveNow; loadConfig, which already holds configFile, re-enters the
     * lock.
     */
    public static void save() {
        synchronized (configFile) {
            saveNow();
        }
    }

    // will not be synchronized
    public static void saveNow() {
        // Builds the whole file in memory, version key first, then the banner and the fields, and
        // writes it in one go, replacing config.yml.
        final YamlConfigurationDescriptor c = new YamlConfigurationDescriptor();

        c.set("version", MBedwars.getVersion());
        c.addEmptyLine();
        c.addComment("888b     d888 888888b.                 888                                               ");
        c.addComment("8888b   d8888 888  \"88b                888                                              ");
        c.addComment("88888b.d88888 888  .88P                888                                               ");
        c.addComment("888Y88888P888 8888888K.   .d88b.   .d88888 888  888  888  8888b.  888d888 .d8888b        ");
        c.addComment("888 Y888P 888 888  \"Y88b d8P  Y8b d88\" 888 888  888  888     \"88b 888P\"   88K        ");
        c.addComment("888  Y8P  888 888    888 88888888 888  888 888  888  888 .d888888 888     \"Y8888b.      ");
        c.addComment("888   \"   888 888   d88P Y8b.     Y88b 888 Y88b 888 d88P 888  888 888          X88      ");
        c.addComment("888       888 8888888P\"   \"Y8888   \"Y88888  \"Y8888888P\"  \"Y888888 888      88888P' ");
        c.addComment("                                                ______  ______");
        c.addComment("                                               / ____/ / ____/");
        c.addComment("                .--.--..-----..----.          /___ \\  /___ \\");
        c.addComment("                |  |  ||  -__||   _| __      ____/ / ____/ /");
        c.addComment("                 \\___/ |_____||__|  |__|    /_____(_)_____/");
        c.addEmptyLine();
        c.addComment("Thank you for choosing Halden's Bedwars!");
        c.addComment("Having trouble getting it set up? Looking for a tutorial?");
        c.addComment("Check out the official Wiki: https://wiki.bedwars-plugin.example/");
        c.addComment("###########################################################################");
        c.addEmptyLine();
        c.addEmptyLine();
        c.addEmptyLine();

        // Each annotated field becomes one key, preceded by a section banner when marked with
        // ConfigSection and by its documentation lines, which get a blank line before them.
        for (Field f : Config2.class.getDeclaredFields()) {
            if (!f.isAnnotationPresent(ConfigDoc.class))
                continue;

            if (f.isAnnotationPresent(ConfigSection.class)) {
                final String title = f.getAnnotation(ConfigSection.class).section();

                c.addEmptyLine();
                c.addEmptyLine();
                c.addComment("========== " + title + " ==========");
            }

            final ConfigDoc anno = f.getAnnotation(ConfigDoc.class);
            final String path = f.getName().replace("_", "-");

            if (anno.lines().length > 0)
                c.addEmptyLine();

            for (String comment : anno.lines())
                c.addComment(comment);

            // list the available names in the comment if needed
            if (anno.listNames()) {
                final StringBuilder sb = new StringBuilder();
                boolean first = true;

                for (String name : namesOf(f.getType())) {
                    if (first)
                        first = false;
                    else
                        sb.append(", ");

                    // Wraps the name list at 150 characters; the check runs after the separator is
                    // appended, so a flushed line ends with ", ", e.g. with 147 characters
                    // buffered and a 5-letter name, 152 >= 150 flushes the line and the name
                    // starts the next one.
                    if (sb.length() + name.length() >= 150) {
                        c.addComment(sb.toString());
                        sb.setLength(0);
                    }

                    sb.append(name);
                }

                if (sb.length() > 0)
                    c.addComment(sb.toString());
            }

            // setAccessible lets the static field be read even when it is private.
            f.setAccessible(true);

            try {
                final Object value = f.get(Config2.class);

                // A null field cannot be written; it is reported and the key is left out of the
                // written file.
                if (value != null)
                    c.set(path, serializeField(f.getGenericType(), value, anno));
                else
                    throw new NullPointerException("Config field is null '" + path + "' THIS IS A BUG, please report it to us.");
            } catch (final Exception e) {
                Logger.error("Failed to save config '" + path + "'. THIS IS A BUG, please report it to us.", "Main");
                e.printStackTrace();
            }
        }

        // An IOException is only printed; the caller is not told the write failed.
        try (final Writer writer = Files.newBufferedWriter(DataFiles.config.toPath(), StandardCharsets.UTF_8)) {
            writer.write(c.saveToString());
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static Object deserializeField(final Field f, final Type type, String text, final Object value, final ConfigDoc anno) {
        if (type instanceof ParameterizedType) {
            final ParameterizedType pt = (ParameterizedType) type;
            final Class<?> rawType = (Class<?>) pt.getRawType();
            final Type[] generics = pt.getActualTypeArguments();

            // list & map
            if (Collection.class.isAssignableFrom(rawType)) {
                // A collection field only accepts a YAML list; any other value ends at the return
                // null below.
                if (Collection.class.isAssignableFrom(value.getClass())) {
                    final Collection from = (Collection) value;
                    final Collection collection;

                    if (List.class.isAssignableFrom(rawType)) {
                        collection = new ArrayList<>();
                    }
                    else if (Set.class.isAssignableFrom(rawType)) {
                        if (Enum.class.isAssignableFrom((Class<?>) generics[0])) {
                            final Class e = (Class) generics[0];
                            // EnumSet iterates in the declaration order of the constants, not in
                            // the order the config lists them.
                            collection = EnumSet.noneOf(e); // keeps the order of enums !
                        } else {
                            collection = new HashSet<>();
                        }
                    } else {
                        // Collection types other than List and Set throw, which loadConfig catches
                        // and reports for the key.
                        throw new IllegalStateException("Unable to deserialize " + f.getName());
                    }

                    // Null entries and entries that fail to parse are dropped, so a partly bad
                    // list still loads its good entries.
                    for (final Object item : from) {
                        if (item == null)
                            continue;

                        final Object parsed = deserializeField(f, generics[0], item.toString(), item, anno);

                        if (parsed != null)
                            collection.add(parsed);
                    }

                    return collection;
                }
            } else if (Map.class.isAssignableFrom(rawType)) {
                // A list of "key:value" strings gives a HashMap of plain strings without
                // converting to the field's key and value types; "a:b:c" gives a -> b with the
                // rest lost, and entries without ':' are skipped.
                if (value instanceof List) {
                    final Map map = new HashMap();

                    for (final String s : ((Collection<String>) value)) {
                        final String[] split = s.toString().split(":");

                        if (split.length >= 2)
                            map.put(split[0], split[1]);
                    }

                    return map;
                } else if (MemorySection.class.isAssignableFrom(value.getClass())) {
                    final MemorySection section = (MemorySection) value;
                    final Map map;

                    if (ConcurrentMap.class.isAssignableFrom(rawType))
                        map = new ConcurrentHashMap();
                    else
                        map = new HashMap();

                    // Only the top-level keys of the section are read; each key and value is
                    // converted to the map's generic types, and a pair where either side fails is
                    // skipped.
                    for (Object k : section.getKeys(false)) {
                        final String key = k.toString();
                        Object keyParam = deserializeField(f, generics[0], key, key, anno);

                        if (keyParam == null)
                            continue;

                        final Object v = section.get(key);
                        Object valueParam = deserializeField(f, generics[1], v.toString(), v, anno);

                        if (valueParam == null)
                            continue;

                        map.put(keyParam, valueParam);
                    }

                    return map;
                }
            } else if (rawType == Pair.class) {
                // Pair fields are only supported for an entity kind with its skin, parsed from the
                // text by parseEntityType.
                if (generics[0] == EntityKind.class && generics[1] == SkinProperties.class)
                    return parseEntityType(text);
            }

            return null;
        }

        // Booleans must already be YAML booleans; a quoted "true" is a String and gives null.
        if (type == Boolean.class || type == boolean.class)
            return value instanceof Boolean ? (Boolean) value : null;
        else if (type == Integer.class || type == int.class)
            return NumberUtil.parseInt(text);
        else if (type == Double.class || type == double.class)
            return NumberUtil.parseDouble(text);
        else if (type == Float.class || type == float.class)
            return NumberUtil.parseFloat(text);
        else if (type == Long.class || type == long.class)
            return NumberUtil.parseLong(text);
        else if (type == String.class) {
            // Lowercasing runs before color translation, so codes are translated on the lowered
            // text.
            if (anno.lowercase())
                text = text.toLowerCase();
            if (anno.formatted())
                text = LegacyColor.translate(text);

            return text;
        } else if (type == ItemStack.class) {
            final ItemStack result = ItemUtils.parseItem(text);

            if (result != null)
                return result;
            else
                Logger.error("Failed to parse ItemStack \"" + text + "\"", "Main");
        } else if(type == Material.class) {
            final Material material = MaterialUtil.parseMaterial(text);

            if (material != null)
                return material;
            else
                Logger.error("Failed to parse Material \"" + text + "\"", "Main");
        } else if (type == DyeColor.class) {
            final DyeColor color = LegacyColor.parseDyeColor(text);

            if (color != null)
                return color;
            else
                Logger.error("Failed to parse DyeColor \"" + text + "\"", "Main");
        } else if (type == PotionEffect.class) {
            // The format is "TYPE:duration:level" with a 1-based level: "SPEED:200:2" gives SPEED
            // for 200 ticks with amplifier 1, and serializeField adds the 1 back.
            final String[] split = text.split(":");

            if (split.length == 3) {
                if (NumberUtil.isInt(split[1]) && NumberUtil.isInt(split[2])) {
                    final PotionEffectType effectType = PotionEffectType.getByName(split[0]);

                    if (effectType != null)
                        return new PotionEffect(effectType, Integer.parseInt(split[1]), Integer.parseInt(split[2]) - 1);
                    else
                        Logger.error(split[0] + " isn't a valid effect type", "Main");
                } else {
                    Logger.error(split[1] + " or " + split[2] + " isn't a valid number", "Main");
                }
            } else {
                Logger.error(text + "\" has " + split.length + " :, but 3 are needed", "Main");
            }
        } else if (type == PlayerStatSet.class) {
            final Optional<PlayerStatSet> optSet = Registries.statSets.find(text);

            if (optSet.isPresent())
                return optSet.get();
            else
                Logger.error("Unknown stat set \"" + text + "\"", "Main");
        } else if (type == PersistentBlockData.class) {
            final PersistentBlockData data = PersistentBlockData.parse(text);

            if (data != null)
                return data;
            else
                Logger.error("Failed to parse block data \"" + text + "\"", "Main");
        } else if (type == ChangeSpeedItemHandler.SpeedOption.class) {
            // The format is "label:speed"; the label gets color translation, parts after the
            // second are ignored, and the speed is checked as a double but stored as a float.
            final String split[] = text.split(":");

            if (split.length >= 2) {
                if (NumberUtil.isDouble(split[1]))
                    return new ChangeSpeedItemHandler.SpeedOption(LegacyColor.translate(split[0]), Float.parseFloat(split[1]));
                else
                    Logger.error("Speed value in a SpeedType isn't a number", "Main");
            } else
                Logger.error("SpeedTypes requires at least 2 parameter", "Main");
        } else if (type == ConfigTypes.DateFormat.class) {
            // Exceptions from the date pattern are caught here, while the other parsers report a
            // null result.
            try {
                return ConfigTypes.DateFormat.parse(text);
            } catch (Exception e) {
                Logger.error("Failed to parse DateTimeFormat \"" + text + "\": " + e.getMessage(), "Main");
                return null;
            }
        } else if (type == ConfigTypes.PerformanceLevel.class) {
            final ConfigTypes.PerformanceLevel level = ConfigTypes.PerformanceLevel.parse(text);

            if (level != null) {
                return level;
            } else {
                Logger.error("Invalid performance level \"" + text + "\"", "Main");
            }
        } else if (Enum.class.isAssignableFrom((Class<?>) type)) {
            // Enum names match ignoring case, spaces, hyphens and underscores, so "bungee-cord"
            // and "BUNGEECORD" both select KickAction.BungeeCord; no match gives null.
            final String cleanName = text.replaceAll("[ \\-_]", "");

            for (Object o : ((Class<?>) type).getEnumConstants()) {
                final String enumCleanName = ((Enum) o).name().replaceAll("[ \\-_]", "");

                if (enumCleanName.equalsIgnoreCase(cleanName))
                    return o;
            }
        } else {
            // Types not handled above give null, which loadConfig reports as an issue with the
            // key.
            return null;
        }

        return null;
    }

    @Nullable
    public static Object serializeField(final Type type, final Object value, final ConfigDoc annotation) {
        if (type instanceof ParameterizedType) {
            final ParameterizedType pt = (ParameterizedType) type;
            final Class<?> rawType = (Class<?>) pt.getRawType();
            final Type[] generics = pt.getActualTypeArguments();

            if (Collection.class.isAssignableFrom(rawType)) {
                final List<String> collection = new ArrayList<>();

                for (Object o : ((Collection) value)) {
                    // Each element is converted and stored through toString; elements that convert
                    // to null are dropped.
                    final Object serialized = serializeField(generics[0], o, annotation);

                    if (serialized != null)
                        collection.add(serialized.toString());
                }

                return collection;
            } else if (Map.class.isAssignableFrom(rawType)) {
                // A MemoryConfiguration is written as a nested section, which the section branch
                // of deserializeField reads back; entries whose key converts to null are left out.
                final MemorySection section = new MemoryConfiguration();

                for (Map.Entry<Object, Object> o : ((Map<Object, Object>) value).entrySet()) {
                    final Object key = serializeField(generics[0], o.getKey(), annotation);
                    final Object mapValue = serializeField(generics[1], o.getValue(), annotation);

                    if (key == null)
                        continue;

                    section.set(key.toString(), mapValue);
                }

                return section;
            } else if (rawType == Pair.class) {
                final Pair pair = (Pair) value;
                final Object k = pair.getKey();
                final Object v = pair.getValue();

                // Only an entity kind paired with its skin is formatted; other pairs give null.
                if (k instanceof EntityKind && v instanceof SkinProperties)
                    return formatEntityType(new Pair<EntityKind, SkinProperties>((EntityKind) k, (SkinProperties) v));
            }

            return null;
        }

        if (type == String.class) {
            String result = value.toString();

            if (annotation.lowercase())
                result = result.toLowerCase();
            // TextUtil.toLegacy reverses the translation done on load, so formatted strings are
            // saved in legacy color form.
            if (annotation.formatted())
                result = TextUtil.toLegacy(result);

            return result;
        } else if (type == ItemStack.class) {
            return ItemUtils.toKey((ItemStack) value);
        } else if (type == Material.class) {
            return MaterialUtil.toName((Material) value);
        } else if (type == DyeColor.class) {
            return ((DyeColor) value).name();
        } else if (type == PotionEffect.class) {
            final PotionEffect effect = (PotionEffect) value;

            // amplifier + 1 restores the 1-based level, e.g. amplifier 1 is written as level 2.
            return effect.getType().getName() + ":" + effect.getDuration() + ":" + (effect.getAmplifier() + 1);
        } else if (type == PlayerStatSet.class) {
            return ((PlayerStatSet) value).getId();
        } else if (type == PersistentBlockData.class) {
            return ((PersistentBlockData) value).getAsString();
        } else if (type == ChangeSpeedItemHandler.SpeedOption.class) {
            final ChangeSpeedItemHandler.SpeedOption speedOption = (ChangeSpeedItemHandler.SpeedOption) value;

            // Written as "label:speed", the form deserializeField splits on ':'.
            return TextUtil.toLegacy(speedOption.label) + ":" + speedOption.speed;
        } else if (type == ConfigTypes.DateFormat.class) {
            return ((ConfigTypes.DateFormat) value).toPattern();
        } else if (type == ConfigTypes.PerformanceLevel.class) {
            return ((ConfigTypes.PerformanceLevel) value).value;
        } else if (Enum.class.isAssignableFrom((Class<?>) type)) {
            // Enums are written with toString, which deserializeField matches against name() after
            // removing separators.
            return value.toString();
        }

        return value;
    }

    /**
     * The names a value of the type may take, as listed in the config's comments: the constants
     * of an enum type; none for other types.
     */
    private static List<String> namesOf(final Class<?> type) {
        final List<String> names = new ArrayList<>();

        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants())
                names.add(((Enum<?>) constant).name());
        }

        return names;
    }

    /**
     * Splits on commas and matches each token against every known material by name, ignoring case,
     * with or without underscores, so "stone,DIAMONDBLOCK" gives STONE and DIAMOND_BLOCK when both
     * are known. Tokens are not trimmed, so " stone" matches nothing, unknown names are dropped,
     * and null input gives null.
     */
    public static List<Material> parseMaterials(final String s) {
        if (s == null)
            return null;

        final List<Material> mats = new ArrayList<>();
        final String[] split = s.split(",");
        for (final String t : split)
            for (final Material mat : MaterialUtil.materials.values()) {
                if (mat.name().equalsIgnoreCase(t) || mat.name().replace("_", "").equalsIgnoreCase(t))
                    mats.add(mat);
            }
        return mats;
    }

    public static void finishLoad() {
        // Each call lowers reloadDepth; only the call that brings it to zero while the plugin
        // state is taskable finishes the reload, sending the message and scheduling the
        // main-thread work.
        if (--reloadDepth == 0 && MBedwars.getState().isTaskable()) {
            if (reloadSender != null)
                MessageBuilder.ofConfig(Message.Configurations_Reload_End)
                    .setPlaceholder("time", "" + ((System.currentTimeMillis() - reloadStartTime) / 1000.0))
                    .send(reloadSender);

            // keep the values for the event before resetting them
            final CommandSender sender = reloadSender;
            final long startTime = reloadStartTime;

            // reset variables
            reloadSender = null;
            reloadStartTime = -1L;

            // The rest runs later on the main thread, after the fields were reset, so the copies
            // above carry the sender and start time into the event.
            Scheduler.runOnMainThread(() -> {
                // configsLoaded is set before the pending tasks run, so tasks that check it see
                // the configs as loaded.
                configsLoaded = true;

                for (final WorldUtil cw : Registries.worlds.getValues())
                    cw.loadPendingHolograms();

                LegacyDataConverter.run();

                // run any pending tasks
                for (final Runnable task : pendingTasks) {
                    // Each task is guarded, so one failing task neither stops the others nor keeps
                    // the queue from being cleared.
                    try {
                        task.run();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                pendingTasks.clear();

                // fire event
                Bukkit.getPluginManager().callEvent(new ConfigsLoadEvent(sender, Duration.ofMillis(System.currentTimeMillis() - startTime), !initial));
            });
        }
    }

    @Nullable
    public static Pair<EntityKind, SkinProperties> parseEntityType(String keyValue) {
        try {
            String type = keyValue;

            for (int i = 0; i < keyValue.length(); i++)
                if (keyValue.charAt(i) == '[' || keyValue.charAt(i) == '{') {
                    type = keyValue.substring(0, i);
                    // The last character is dropped whatever it is, as the closing bracket.
                    keyValue = keyValue.substring(i + 1, keyValue.length() - 1);
                    break;
                }

            EntityKind entityKind = null;
            SkinProperties skinProperties = null;

            switch (type.toLowerCase()) {
                case "villager":
                    entityKind = EntityKind.VILLAGER;
                    // Villager takes no argument; any bracket content is ignored.
                    skinProperties = new VillagerSpawnData();
                    break;
                case "armorstand":
                    entityKind = EntityKind.ARMOR_STAND;
                    // The braces removed above are put back so the argument parses as a JSON
                    // object.
                    skinProperties = ArmorStandSkin.fromJsonString("{" + keyValue + "}");
                    break;
                case "npc": {
                    if (keyValue.equalsIgnoreCase("self")) {
                        entityKind = EntityKind.NPC_SELF;
                        skinProperties = new NpcSettings();
                    } else if (NumberUtil.isUuid(keyValue)) {
                        entityKind = EntityKind.NPC;
                        // A UUID argument gives the NPC kind with that UUID set on its settings.
                        skinProperties = new NpcSettings().setUuid(UUID.fromString(keyValue));
                    } else {
                        Logger.error("Config: ENTITY TYPE - NPC: UUID argument is not valid!", "Main");
                        return null;
                    }

                    break;
                }
                default:
                    Logger.error("Config: ENTITY TYPE - Unknown type \"" + type + "\"", "Main");
                    break;
            }

            return entityKind != null ? new Pair<>(entityKind, skinProperties) : null;
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Inverse of parseEntityType; kinds it cannot write throw, which saveNow catches and reports
     * for the key.
     */
    public static String formatEntityType(final Pair<EntityKind, SkinProperties> pair) {
        switch (pair.getKey()) {
            case VILLAGER:
                return "Villager";
            case ARMOR_STAND:
                // The armor stand's JSON is appended directly after the name.
                return "ArmorStand" + ((ArmorStandSkin) pair.getValue()).toJson();
            case NPC_SELF:
                return "NPC[self]";
            case NPC:
                return "NPC[" + ((NpcSettings) pair.getValue()).uuid.toString() + "]";
            default:
                throw new IllegalStateException("Unsupported hologram type");
        }
    }

    public enum KickAction {
        Kick, BungeeCord, Nothing;

        /**
         * Exact name match ignoring case but without removing separators; unknown input gives
         * null.
         */
        public static KickAction parse(final String s) {
            for (final KickAction a : values())
                if (a.name().equalsIgnoreCase(s))
                    return a;
            return null;
        }
    }
}
