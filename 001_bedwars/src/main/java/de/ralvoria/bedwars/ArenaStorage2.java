/*
 * Persists arenas as one JSON file per arena directory and rebuilds them on load. Reading goes
 * through parseArena or a legacy converter into createArenaFromData, which maps an ArenaData
 * record onto a fresh Arena2. initArena then loads the arena's worlds, registers it with the arena
 * manager on the main thread and settles its starting status. Saving goes the other way: toData
 * snapshots the arena, writeArenaExtras adds the Base64 fields, and the file lock manager writes
 * the JSON. loadingArenaNames is shared state holding the names queued by loadAll until each load
 * task ends, whether it succeeds or fails.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.ArenaTimeType;
import de.ralvoria.bedwars.api.arena.ArenaWeatherType;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaIssuesCheckEvent;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.location.XYZ;
import de.ralvoria.bedwars.tools.location.XYZD;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.rmi.UnexpectedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.inventory.ItemStack;

public class ArenaStorage2 {

    /**
     * Names are added in one batch before the per-arena tasks start, and each is removed in that
     * task's finally block, so a name stays listed until its task ends, even if the load fails.
     */
    private static final List<String> loadingArenaNames = Collections.synchronizedList(new ArrayList<>());

    public static boolean hasLoadingArenas() {
        return !loadingArenaNames.isEmpty();
    }

    public static boolean isLoadingArena(String name) {
        // Matches ignoring case, so asking for "Castle" reports true while "castle" is being
        // loaded.
        return loadingArenaNames.stream().anyMatch(name::equalsIgnoreCase);
    }

    /**
     * Resolves data.json inside the directory Arena2.getDirectory gives for the name; the result
     * is the same for both values of temp.
     */
    public static File getDataFile(String name, boolean temp) {
        return new File(Arena2.getDirectory(name), "data.json");
    }

    /**
     * Hands the whole scan to the file lock manager instead of running it on the caller;
     * doneCallback runs once every queued arena has finished, or at once when there is nothing to
     * load.
     */
    public static synchronized void loadAll(Runnable doneCallback) {
        ServiceRegistry.fileLockManager.execute(() -> loadArenasFromDisk(doneCallback));
    }

    private static synchronized void loadArenasFromDisk(Runnable doneCallback) {
        // Legacy data is converted first; returning null for a name whose data.json already exists
        // leaves that arena to the directory scan below, so it is not built twice.
        LegacyArenaConverter.convertAll((name, data) -> {
            if (getDataFile(name, false).exists())
                return null;

            final Arena2 arena = createArenaFromData(name, data);

            try {
                // initArena may throw InterruptedException without declaring it
                if (false)
                    throw (InterruptedException) null;

                // Passing true makes initArena block until the main-thread registration has run,
                // which it only allows off the primary thread; loadWorld's latch wait is where the
                // InterruptedException can come from.
                initArena(arena, null, true, null);
            } catch (InterruptedException ignored) {}

            return arena;
        });

        if (!DataFiles.arenasFolder.exists() || !DataFiles.arenasFolder.isDirectory()) {
            doneCallback.run();
            return;
        }

        final List<String> loadNames = new ArrayList<>();

        // Only subfolders whose name passes Arena2.isValidName and that hold a data.json file are
        // queued, and names already listed as loading are skipped, so overlapping loadAll runs do
        // not load the same arena twice.
        for (File file : DataFiles.arenasFolder.listFiles()) {
            if (file.isDirectory() && Arena2.isValidName(file.getName())) {
                final String name = file.getName();
                final File dataFile = getDataFile(name, false);

                if (dataFile.exists() && dataFile.isFile() && !loadingArenaNames.contains(name))
                    loadNames.add(name);
            }
        }

        if (loadNames.isEmpty()) {
            doneCallback.run();
            return;
        }

        // Countdown of outstanding loads: with three names it goes 3, 2, 1, 0, and whichever task
        // reaches 0 runs doneCallback, regardless of which arena finishes last.
        final AtomicInteger amount = new AtomicInteger(loadNames.size());

        // The names are registered before any task is submitted, so hasLoadingArenas is already
        // true while the first tasks are still waiting to run.
        loadingArenaNames.addAll(loadNames);

        for (String name : loadNames) {
            // Each arena gets its own file-lock task; a failure is logged for that arena alone and
            // still counts toward the countdown in finally.
            ServiceRegistry.fileLockManager.execute(() -> {
                final File file = getDataFile(name, false);

                try {
                    // loadArena may throw InterruptedException without declaring it
                    if (false)
                        throw (InterruptedException) null;

                    loadArena(file, name, true);
                } catch (InterruptedException ignored) {
                } catch (Exception e) {
                    Logger.error("Failed to load " + file.getName(), name);
                    e.printStackTrace();
                } finally {
                    loadingArenaNames.remove(name);

                    if (amount.decrementAndGet() == 0)
                        doneCallback.run();
                }
            });
        }
    }
    /**
     * Reads the file under the file lock, parses it and initialises the arena. doneCallback is
     * passed to initArena as its wait flag, so true blocks until registration has run. The
     * AtomicReference carries the arena out of the reader lambda to the return value.
     */
    public static Arena2 loadArena(File file, String name, boolean doneCallback) {
        final AtomicReference<Arena2> ref = new AtomicReference<>();

        ServiceRegistry.fileLockManager.readFile(file, reader -> {
            final Arena2 arena = parseArena(name, reader);

            ref.set(arena);
            initArena(arena, null, doneCallback, null);
        });

        return ref.get();
    }

    private static Arena2 parseArena(String fileName, Reader reader) {
        // Gson fills an ArenaData from the JSON; fields absent from the file stay null, or 0 and
        // false for primitives.
        final ArenaData data = ConfigUtil.GSON.fromJson(reader, ArenaData.class);

        return createArenaFromData(fileName, data);
    }

    /**
     * Maps an ArenaData record onto a new Arena2, skipping each null optional field so the arena's
     * own defaults stay in place. fileName becomes the arena name whatever the JSON holds, which
     * is how copyArena renames a copy.
     */
    private static Arena2 createArenaFromData(String fileName, ArenaData data) {
        final Arena2 arena = new Arena2();

        // must have fields:
        Validate.notNull(data.status, "status");
        Validate.notNull(data.type, "type");

        // main fields
        arena.setName(fileName);
        arena.setHasCustomName(data.hasCustomName);
        arena.setRegenerationType(data.type);
        // Clamped to at least 1, so a missing or zero minPlayers, which Gson leaves as 0, becomes
        // 1; the same holds for playersPerTeam.
        arena.setMinPlayers(Math.max(1, data.minPlayers));
        arena.setPlayersPerTeam(Math.max(1, data.playersPerTeam));
        arena.setSlimeWorld(data.isSwm);

        if (data.authors != null)
            arena.setAuthors(Arrays.asList(data.authors));
        if (data.customName != null)
            arena.setCustomName(data.customName);
        if (data.spectatorLocation != null)
            arena.setSpectatorLocation(data.spectatorLocation);
        // The position is stored without a world; the lobby world name is applied separately from
        // lobbyWorld below.
        if (data.lobbyLocation != null)
            arena.getLobby().setLocation(data.lobbyLocation.toLocation(null));
        if (data.icon != null) {
            // icon holds Base64 of the UTF-8 item key that writeArenaExtras produces with
            // ItemUtils.toKey; if parseItem returns null, the arena keeps its default icon.
            final ItemStack icon = ItemUtils.parseItem(new String(Base64.getDecoder().decode(data.icon.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));

            if (icon != null)
                arena.setIcon(icon);
        }

        // game world
        if (data.gameWorld != null) {
            if (data.gameWorld.name != null)
                arena.setGameWorldName(data.gameWorld.name);
            if (data.gameWorld.environment != null)
                arena.setGameWorldEnvironment(data.gameWorld.environment);
        }

        if (data.timeType != null)
            arena.setTimeType(data.timeType);
        if (data.weatherType != null)
            arena.setWeatherType(data.weatherType);

        // lobby world
        if (data.lobbyWorld != null) {
            if (data.lobbyWorld.name != null)
                arena.getLobby().setWorldName(data.lobbyWorld.name);
            if (data.lobbyWorld.environment != null)
                arena.setLobbyWorldEnvironment(data.lobbyWorld.environment);
        }

        // others
        if (data.minCorner != null && data.maxCorner != null)
            arena.setCorners(data.minCorner, data.maxCorner);

        if (data.teams != null) {
            for (TeamData teamData : data.teams) {
                // Entries without a team are skipped, and every named team is enabled even if it
                // has neither spawn nor bed, since those two are applied independently.
                if (teamData.name != null) {
                    arena.getTeamManager().setTeamEnabled(teamData.name, true);

                    if (teamData.spawnLocation != null)
                        arena.getTeamManager().setTeamSpawn(teamData.spawnLocation, teamData.name);
                    if (teamData.bedLocation != null)
                        arena.getTeamManager().setBedLocation(teamData.bedLocation, teamData.name);
                }
            }
        }

        if (data.spawners != null) {
            for (SpawnerData spawnerData : data.spawners) {
                if (spawnerData.type != null && spawnerData.location != null) {
                    // The spawner type id is looked up in the drop type registry; an id with no
                    // registered type is dropped without a log entry.
                    final Optional<Spawner2> optSpawner = Registries.dropTypes.find(spawnerData.type);

                    if (optSpawner.isPresent())
                        arena.addSpawner(DropSpawner.create(optSpawner.get(), arena, spawnerData.location));
                }
            }
        }

        if (data.regenDurationsHistory != null) {
            // Durations are offered in stored order, matching the order in which toData reads them
            // from the queue.
            for (double duration : data.regenDurationsHistory)
                arena.getRegenDurationsHistory().offer(duration);
        }

        if (data.swmProperties != null && !data.swmProperties.isEmpty()) {
            try {
                byte[] bytes = Base64.getDecoder().decode(data.swmProperties.getBytes(StandardCharsets.US_ASCII));

                arena.getSlimeWorldProperties().setBytes(bytes);
            } catch (Exception e) {
                e.printStackTrace();

                // A Base64 or setBytes failure clears the properties instead of aborting, so the
                // arena still loads without them.
                arena.getSlimeWorldProperties().setValue(null);
            }
        }

        if (data.persistentStorage != null) {
            try {
                // persistentStorage is Base64 of UTF-8 JSON; a decode or deserialize failure is
                // printed, and the arena loads without its stored data.
                final String json = new String(Base64.getDecoder().decode(data.persistentStorage), StandardCharsets.UTF_8);

                arena.getApiArena().getPersistentStorage().deserialize(new StringReader(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // the status is set last
        arena.setStatus(data.status, false, false, false);

        return arena;
    }

    /**
     * doneCallback here means wait: with true, the caller blocks until cb has run on the main
     * thread, and that mode is rejected when called from the primary thread.
     */
    private static void initArena(Arena2 arena, @Nullable Arena2 parent, boolean doneCallback, @Nullable Consumer<Arena2> arenaSetupCallback) {
        if (doneCallback && Bukkit.isPrimaryThread())
            throw new IllegalStateException("await may only be used async");

        // add two teams
        if (arena.getTeamManager().getEnabledTeams().isEmpty()) {
            // An arena with no enabled team gets RED and BLUE, so init never leaves it without
            // teams.
            arena.getTeamManager().setTeamEnabled(Team.RED, true);
            arena.getTeamManager().setTeamEnabled(Team.BLUE, true);
        }

        // load worlds
        if (parent == null) {
            // Only root arenas load worlds; a copy with a parent skips this. %notdefined marks a
            // game world that was never set, and toData writes it out as null. Type 0 is the game
            // world and 1 the lobby.
            if (!arena.getGameWorldName().equals("%notdefined"))
                loadWorld(arena.getGameWorldName(), arena.getGameWorldEnvironment(), arena, 0);
            if (arena.getLobby().getWorldName() != null)
                loadWorld(arena.getLobby().getWorldName(), arena.getLobbyWorldEnvironment(), arena, 1);
        }

        // Runs on the main thread. It links the parent first, so arenaSetupCallback and addArena
        // already see the copy as a child, and only then registers it.
        final Runnable cb = () -> {
            // set parent
            if (parent != null) {
                arena.setParent(parent);
                parent.getChildren().add(arena);
            }

            if (arenaSetupCallback != null)
                arenaSetupCallback.accept(arena);

            // init it
            if (!ServiceRegistry.arenaManager.addArena(arena)) {
                if (parent != null)
                    parent.getChildren().remove(arena);

                return;
            }

            // Root arenas that are not stopped get their status recomputed: any issue stops the
            // arena, LOBBY stays LOBBY, and every other status becomes RESETTING. For example, a
            // file saved as RESETTING with no issues gives RESETTING again, while a LOBBY arena
            // with an issue becomes STOPPED.
            if (parent == null && arena.getStatus() != ArenaStatus.STOPPED) {
                final ArenaStatus oldStatus = arena.getStatus();
                final Set<ArenaIssuesCheckEvent.Issue> issues = arena.getIssues(true);
                final ArenaStatus newStatus;

                if (!issues.isEmpty()) {
                    Logger.warn("Stopped arena because it has issues: " + issues.stream().map(ArenaIssuesCheckEvent.Issue::getMessage).collect(Collectors.joining(", ")), arena);
                    newStatus = ArenaStatus.STOPPED;
                } else if (arena.getStatus() == ArenaStatus.LOBBY)
                    newStatus = ArenaStatus.LOBBY;
                else
                    newStatus = ArenaStatus.RESETTING;

                // The status is dropped to STOPPED first, so the second call always starts from
                // STOPPED. Its last flag is true only when the final status differs from the
                // loaded one, e.g. LOBBY to STOPPED but not RESETTING to RESETTING.
                arena.setStatus(ArenaStatus.STOPPED, false, false, false);
                arena.setStatus(newStatus, true, false, (oldStatus != newStatus));
            }
        };

        if (doneCallback)
            Scheduler.runOnMainThreadAndWait(cb);
        else
            Scheduler.runOnMainThread(cb);
    }

    @SneakyThrows
    private static void loadWorld(String worldName, World.Environment worldEnv, Arena2 arena, int type) {
        if (Bukkit.getWorld(worldName) == null)
            Logger.info("The world \"" + worldName + "\" doesn't exist, we are trying to load it manually.", arena);
        else if (!arena.isSlimeWorld()) // world is already loaded and the arena is not a slime world
            return;

        // used to wait until the slime world has been loaded
        final AtomicReference<CountDownLatch> latchRef = new AtomicReference<>();

        Scheduler.runOnMainThreadAndWait(() -> {
            final Runnable cb = () -> {
                switch (type) {
                    case 0: {
                        final World world = Bukkit.getWorld(worldName);

                        if (world == null)
                            throw new NullPointerException("world is null ?!");

                        arena.setGameWorld(world, false);
                        break;
                    }
                    case 1:
                        // do nothing on purpose
                        break;
                    default:
                        new UnexpectedException("type = " + type).printStackTrace();
                        break;
                }
            };

            // check arena is slime world
            if (arena.isSlimeWorld()) {
                // Slime arenas need both the config switch and the SlimeWorldManager hook; without
                // either, nothing is loaded and only a warning is logged.
                if (!Config2.slimeworldmanager_enabled) {
                    Logger.warn("Failed loading world '" + worldName + "' as SlimeWorld: \"slimeworldmanager-enabled\" config in config.yml is disabled", arena);
                    return;
                }

                if (!ServiceRegistry.hookManager.isHooked(HookType.SlimeWorldManager)) {
                    Logger.warn("Failed loading world '" + worldName + "' as SlimeWorld: \"SlimeWorldManager\" plugin is missing", arena);
                    return;
                }

                // Slime lobby worlds are not loaded here, and no latch is created for them, so the
                // caller does not wait.
                if (type != 0)
                    return;


                // Set before the async load starts, so the await below finds it; it is counted
                // down in finally, so a failed load still releases the waiting thread.
                latchRef.set(new CountDownLatch(1));

                // load slime world
                final SlimeBackendSelector slimeManager = ServiceRegistry.hookManager.getHook(SlimeBackendSelector.class);
                final File file = Regenerator.fileOf(arena);

                // The callback receives an Optional holding an error: empty means the world
                // loaded, and the arena then gets its game world through cb.
                slimeManager.loadWorldIfAbsent(worldName, file, arena.getSlimeWorldProperties(), (opta) -> {
                    try {
                        if (!opta.isPresent()) {
                            Logger.info("Success loading world \"" + worldName + "\" as SlimeWorld!", arena);
                            cb.run();
                        } else {
                            Logger.warn("Failed loading world \"" + worldName + "\" as SlimeWorld.", arena);
                            opta.get().printStackTrace();
                        }
                    } finally {
                        latchRef.get().countDown();
                    }
                });
                return;
            }

            // check if the world is already loaded
            if (Bukkit.getWorld(worldName) != null) {
                cb.run();
                return;
            }

            // load world
            final WorldCreator worldCreator = new WorldCreator(worldName)
                    .environment(worldEnv)
                    .generator(ServerVersion.getNms().createChunkGenerator());

            // The world is built with the given environment and the generator from the
            // server-version NMS layer; cb only runs when BukkitLookup reports success.
            if (BukkitLookup.loadWorld(worldCreator)) {
                cb.run();
                Logger.info("Success loading world \"" + worldName + "\"!", arena);
            } else {
                Logger.warn("Failed loading world \"" + worldName + "\".", arena);
            }
        });

        // Stays null on every non-slime path and for slime lobby worlds, so only a started slime
        // game-world load blocks here.
        if (latchRef.get() != null)
            latchRef.get().await();
    }

    /**
     * With includeExtras the icon, SWM properties and persistent storage are filled in as
     * well. Without it, those three stay null.
     */
    private static ArenaData toData(Arena2 arena, boolean includeExtras) {
        // ArenaData's all-args constructor is positional, so these arguments must follow its field
        // order; reordering fields there can silently swap same-typed values here, such as the two
        // corners or the two player counts. Teams carry spawn and bed, and spawners only their
        // type id and location.
        final ArenaData data = new ArenaData(
                arena.hasCustomName(),
                arena.getCustomName(),
                null,
                arena.getAuthors().toArray(new String[0]),
                arena.getStatus(),
                arena.getRegenerationType(),
                new WorldData2(
                        arena.getGameWorldName().equals("%notdefined") ? null : arena.getGameWorldName(),
                        arena.getGameWorldEnvironment()
                ),
                (arena.getLobby().getLocation() != null) ? new XYZYP(arena.getLobby().getLocation()) : null,
                new WorldData2(
                        arena.getLobby().getWorldName(),
                        arena.getLobbyWorldEnvironment()
                ),
                arena.getSpectatorLocation(),
                arena.getMinCorner(),
                arena.getMaxCorner(),
                arena.getMinPlayers(),
                arena.getPlayersPerTeam(),
                arena.getTeamManager().getEnabledTeams().stream()
                        .map(team -> new TeamData(team, arena.getTeamManager().getTeamSpawn(team), arena.getTeamManager().getBedLocation(team)))
                        .toArray(TeamData[]::new),
                arena.getSpawners().stream()
                        .map(spawner -> new SpawnerData(spawner.getSpawnerType().getId(), spawner.getLocation()))
                        .toArray(SpawnerData[]::new),
                arena.getWeatherType(),
                arena.getTimeType(),
                arena.getRegenDurationsHistory().stream()
                        .mapToDouble(Double::doubleValue)
                        .toArray(),
                arena.isSlimeWorld(),
                null,
                null
        );

        if (includeExtras)
            writeArenaExtras(data, arena);

        return data;
    }

    private static void writeArenaExtras(ArenaData data, Arena2 arena) {
        // icon
        data.icon = Base64.getEncoder().encodeToString(ItemUtils.toKey(arena.getIcon()).getBytes(StandardCharsets.UTF_8));

        // SWM properties
        if (arena.getSlimeWorldProperties().isPresent()) {
            // A serialization failure leaves swmProperties null, so the saved file has no
            // properties for this arena.
            try {
                data.swmProperties = Base64.getEncoder().encodeToString(arena.getSlimeWorldProperties().getBytes());
            } catch (Exception e) {
                Logger.warn("Failed to serialize SWM properties", arena);
                e.printStackTrace();
            }
        }

        // persistent storage
        {
            final StringWriter writer = new StringWriter();

            arena.getApiArena().getPersistentStorage().serialize(writer);

            final String json = writer.toString();

            // An empty serialization leaves the field null, which createArenaFromData skips on
            // load.
            if (!json.isEmpty())
                data.persistentStorage = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void writeJson(ArenaData data, Writer writer) {
        ConfigUtil.PRETTY_GSON.toJson(data, writer);
    }

    /**
     * With async true, the snapshot is built on the calling thread, and the extras and file write
     * are queued on the file lock manager.
     */
    public static void saveArena(Arena2 arena, boolean async) {
        saveArenaData(arena, async, null);
    }

    private static void saveArenaData(Arena2 arena, boolean async, @Nullable ArenaData precached) {
        // The core fields are captured here, before any thread hand-off, so an async save records
        // the state at call time; the extras are added later, on the thread that does the write.
        if (precached == null)
            precached = toData(arena, false);

        final ArenaData data = precached;

        if (async) {
            // Re-enters with async false and the captured snapshot, so the queued task skips
            // toData and goes straight to the write.
            ServiceRegistry.fileLockManager.execute(() -> saveArenaData(arena, false, data));
            return;
        }

        writeArenaExtras(data, arena);

        // arenas with a parent are not written to disk
        if (arena.getParent() != null)
            return;

        final File file = getDataFile(arena.getName(), false);

        // Write failures are logged and not rethrown.
        try {
            ServiceRegistry.fileLockManager.writeFile(file, writer -> {
                writeJson(data, writer);
            });
        } catch (Exception e) {
            Logger.warn("Failed to save " + file.getName(), arena);
            e.printStackTrace();
        }
    }

    /**
     * Builds the copy by round-tripping the origin through ArenaData with extras, so icon, slime
     * properties and persistent storage are carried over, under the name arenaName. initArena
     * links it to the origin as a child and skips world loading; await true blocks until
     * registration and requires a non-primary thread.
     */
    public static Arena2 copyArena(Arena2 originArena, String arenaName, boolean await, @Nullable Consumer<Arena2> arenaSetupCallback) {
        final ArenaData oldToBeNew = toData(originArena, true); // copy data
        final Arena2 newArena = createArenaFromData(arenaName, oldToBeNew);

        initArena(newArena, originArena, await, arenaSetupCallback);

        return newArena;
    }

    /**
     * JSON shape of data.json, read and written with Gson. status and type are required on load,
     * ints missing from the file read as 0 and are clamped to 1, and icon, swmProperties and
     * persistentStorage hold Base64 text.
     */
    @Obfuscation.Keep
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ArenaData {
        public boolean hasCustomName;
        public String customName;

        public String icon;

        public String[] authors;
        public ArenaStatus status;
        public RegenerationType type;

        /**
         * A null name or environment keeps the arena's default on load.
         */
        public WorldData2 gameWorld;
        public XYZYP lobbyLocation;
        public WorldData2 lobbyWorld;
        public XYZYP spectatorLocation;

        public XYZ minCorner;
        public XYZ maxCorner;

        public int minPlayers;
        public int playersPerTeam;

        public TeamData[] teams;
        public SpawnerData[] spawners;

        public ArenaWeatherType weatherType;
        public ArenaTimeType timeType;

        public double[] regenDurationsHistory;

        /** SWM **/
        public boolean isSwm;
        /**
         * Base64 of the slime world property bytes; absent when the arena has none or
         * serialization failed.
         */
        public String swmProperties;

        // persistent storage
        public String persistentStorage;
    }

    /**
     * World name and environment pair used for both the game and the lobby world; either part may
     * be null and is then skipped on load.
     */
    @Obfuscation.Keep
    @AllArgsConstructor
    @NoArgsConstructor
    public static class WorldData2 {
        public String name;
        public World.Environment environment;
    }

    /**
     * Per-team entry: only enabled teams are written, and an entry whose name is null is ignored
     * when read.
     */
    @Obfuscation.Keep
    @AllArgsConstructor
    @NoArgsConstructor
    public static class TeamData {
        public Team name;
        public XYZYP spawnLocation;
        public XYZD bedLocation;
    }

    /**
     * type is the drop type id, resolved through the drop type registry on load.
     */
    @Obfuscation.Keep
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SpawnerData {
        public String type;
        public XYZ location;
    }
}
