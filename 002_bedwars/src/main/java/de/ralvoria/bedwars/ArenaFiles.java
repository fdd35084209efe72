/*
 * Loads arena .cfg files into Arena2 objects and writes them back. reloadArenas clears the
 * registry and temp folders on BedwarsGlobals.fileLockExecutor, then passes each file to
 * loadArena, which runs readArena under that file's lock. readArena parses every key, may load the
 * arena and lobby worlds, and queues the registration, status check and listener calls as one
 * main-thread task. saveArena and saveArenaAsync run writeArena under the same per-file lock, so a
 * read and a write of one file do not interleave. The loading flag, the arenaNames list and the
 * listeners list are static state shared by all of these paths.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaEnableEvent;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.XYZ;
import de.ralvoria.bedwars.tools.location.XYZD;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.rmi.UnexpectedException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.inventory.ItemStack;

/**
 * Reads and writes arena .cfg files. Loading runs through BedwarsGlobals.fileLockExecutor and per-file
 * locks, while changes to live arena state are handed to the main thread via MainThread.
 */
public class ArenaFiles {

    /**
     * Set before the reload task is submitted and cleared after finishLoad, so reloadArenas drops
     * any call made while a reload is queued or running.
     */
    private static boolean loading = false;
    /**
     * Holds the base names of every .cfg in arenaDataFolder. It is filled before any file is
     * loaded and cleared once all files have been passed to loadArena, so it only has entries
     * while a reload is in progress.
     */
    private static final List<String> arenaNames = new ArrayList<>();
    /**
     * Public and mutable; it is iterated on the main thread, once per accepted arena and once at
     * the end of a reload.
     */
    public static List<ArenaListener> listeners = new ArrayList<>();

    /**
     * Returns at once if a reload is already running or the plugin state is not taskable;
     * otherwise it does all file work on the executor and never blocks the caller.
     */
    @Deprecated
    public static void reloadArenas() {
        if(loading)
            return;

        if(!MBedwars.getState().isTaskable())
            return;

        // Setting the flag here rather than inside the task also rejects calls that arrive before
        // the task has started.
        loading = true;

        BedwarsGlobals.fileLockExecutor.submit(() -> {
            // The registry is emptied first, so only arenas that readArena hands to the arena
            // manager are present after the reload.
            BedwarsGlobals.arenas.clear();

            // Clone arena files live in the temp data folder (see getArenaFile), so leftover .cfg
            // files there are removed; other files in that folder are kept.
            for(File f : BedwarsGlobals.arenaDataTmpFolder.listFiles()){
                if(f.isFile() && f.getName().endsWith(".cfg"))
                    f.delete();
            }

            // Unlike the data temp folder, every regular file here is deleted, whatever its
            // extension.
            for(File f : BedwarsGlobals.arenaBlocksTmpFolder.listFiles()){
                if(f.isFile())
                    f.delete();
            }

            arenaNames.clear();

            // Names are collected in a separate pass before any load, so hasArenaName already sees
            // arenas whose files have not been read yet. The base name strips the four characters
            // of ".cfg", e.g. "castle.cfg" (10 chars) becomes "castle".
            for(File f : BedwarsGlobals.arenaDataFolder.listFiles()){
                if(f.isFile() && f.getName().endsWith(".cfg"))
                    arenaNames.add(f.getName().substring(0, f.getName().length() - new String(".cfg").length()));
            }

            // Each file is loaded with no template arena and sync false, so readArena returns the
            // arena before it is registered and null means only that the file itself failed.
            for(File f : BedwarsGlobals.arenaDataFolder.listFiles()){
                if(!f.isFile() || !f.getName().endsWith(".cfg"))
                    continue;

                Arena2 arena = null;
                // Malformed number lists (too few comma parts, non-numeric values) are caught per
                // file so one broken file does not stop the others; any other exception ends the
                // task early.
                try {
                    arena = loadArena(f.getName().substring(0, f.getName().length() - new String(".cfg").length()), null, false, null);
                } catch(NumberFormatException | ArrayIndexOutOfBoundsException e){
                    e.printStackTrace();
                }

                if(arena == null)
                    new UnexpectedException(f.getName().substring(0, f.getName().length() - new String(".cfg").length()));
            }

            // Emptied after the loop, so hasArenaName and getArenaNames report nothing once the
            // reload is over.
            arenaNames.clear();

            // Called once, after every arena file has been handed to loadArena.
            ConfigManager2.finishLoad();

            // Cleared before the listener task is queued, so isLoading is already false when
            // onArenasReloaded runs.
            loading = false;

            // Queued after every loadArena call has returned; listeners are notified on the main
            // thread.
            MainThread.runSync(() -> {
                for(ArenaListener l : listeners)
                    l.onArenasReloaded();
            });
        });
    }

    /**
     * Passes null as the template, so this overload always resolves to arenaDataFolder, also for
     * clone arenas.
     */
    public static File getArenaFile(final Arena2 arena){
        return getArenaFile(arena.getName(), null);
    }

    /**
     * A non-null arena selects the temp data folder; e.g. name "castle" with a template gives
     * arenaDataTmpFolder/castle.cfg, without one arenaDataFolder/castle.cfg.
     */
    public static File getArenaFile(final String name, final @Nullable Arena2 arena){
        return new File(arena != null ? BedwarsGlobals.arenaDataTmpFolder : BedwarsGlobals.arenaDataFolder, name + ".cfg");
    }

    /**
     * Returns null when the file is missing, unreadable or invalid. When sync is true, it also
     * returns null if BedwarsGlobals rejects the arena. When sync is false, the arena is returned
     * before it is registered.
     */
    @Nullable
    public static Arena2 loadArena(final String name, final @Nullable Arena2 arena, final boolean sync, final @Nullable Consumer<Arena2> callback){
        // The template decides the folder: clones are read from the temp data folder, normal
        // arenas from the main one.
        final File file = getArenaFile(name, arena);
        final AtomicReference<Arena2> ref = new AtomicReference<>();

        // Reading under the file lock keeps it from overlapping a writeArena call on the same
        // file. The result is passed out through the reference, so the returned value is whatever
        // readArena set inside this call.
        BedwarsGlobals.fileLockExecutor.runLocked(file, () -> {
            ref.set(readArena(file, name, arena, sync, callback));
        });

        // can return null
        return ref.get();
    }

    @Nullable
    private static Arena2 readArena(final File file, final String name, final @Nullable Arena2 tmpArena, final boolean sync, final @Nullable Consumer<Arena2> callback){
        // The arena is created and named before validation so that the warning below can reference
        // it.
        final Arena2 arena = new Arena2();

        arena.setName(name);

        if(!Arena2.isValidName(name)){
            Logger.warn("WARNING: Failed to load your arena as it contains illegal characters. Please rename it and use custom names instead", arena);
            return null;
        }

        // load config
        final ConfigManager c = new ConfigManager(file, false);

        // A missing file yields null without a warning.
        if(!c.exists())
            return null;

        // reading safely
        final boolean success = FileIO.readFileSafely(c.getFile(), r -> {
            c.load(r);
        });

        // If the safe read failed, no keys are parsed and null is returned.
        if(!success)
            return null;

        // load
        final String worldstr = c.getConfigString("world"),
                    worldenvstr = c.getConfigString("worldEnv"),
                    iconstr = c.getConfigString("icon"),
                    madeby = c.getConfigString("madeby"),
                    statusid = c.getConfigString("status"),
                    lobbywstr = c.getConfigString("lobbyWorld"),
                    lobbyenvstr = c.getConfigString("lobbyWorldEnv"),
                    slimeworldproperties = c.getConfigString("slimeworld-properties"),
                    persistentStorageStr = c.getConfigString("persistent-storage"),
                    regenDurtationsStr = c.getConfigString("regen-durations");

        // Every getter below yields null for a missing key; each setter is guarded by a null
        // check, so absent keys keep the Arena2 defaults.
        final Boolean worldIsSlimeFormat = c.getConfigBoolean("world-is-slimeformat");

        final Double lobbyX = c.getConfigDouble("lobbyX"),
                    lobbyY = c.getConfigDouble("lobbyY"),
                    lobbyZ = c.getConfigDouble("lobbyZ"),
                    lobbyY2 = c.getConfigDouble("lobbyYaw"),
                    lobbyP2 = c.getConfigDouble("lobbyPitch");

        final Double minX = c.getConfigDouble("minX"),
                    minY = c.getConfigDouble("minY"),
                    minZ = c.getConfigDouble("minZ"),
                    maxX = c.getConfigDouble("maxX"),
                    maxY = c.getConfigDouble("maxY"),
                    maxZ = c.getConfigDouble("maxZ");

        final String rt = c.getConfigString("rt");
        final Integer teamprs = c.getConfigInt("playersinteam");
        final String specs = c.getConfigString("spectator-point");

        final Integer flag_minplayers = c.getConfigInt("flag-MinPlayers");
        final Boolean flag_hascustomname = c.getConfigBoolean("flag-HasCustomName");
        final String flag_customname = c.getConfigString("flag-CustomName");


        // Must be applied before the world is loaded below, because loadWorld branches on
        // isSlimeWorld.
        if(worldIsSlimeFormat != null)
            arena.setSlimeWorld(worldIsSlimeFormat);

        // An unknown regeneration id aborts the whole load, while a missing key keeps the default
        // type.
        if(rt != null){
            final RegenerationType type = RegenerationType.fromId(rt);

            if(type == null){
                Logger.warn("Failed to load arena: Unkown regeneration type", arena);
                return null;
            } else
                arena.setRegenerationType(type);
        }

        // Applied before the world block so loadWorld receives this environment; an unrecognised
        // name is ignored silently.
        if(worldenvstr != null){
            final World.Environment env = BukkitLookup.getEnvironment(worldenvstr);

            if(env != null)
                arena.setWorldEnvironment(env);
        }

        // "%notdefined" counts as no world. The name is stored even when the world is not loaded
        // yet, and only non-clone arenas (no template) try to load it, as type 0.
        if(worldstr != null && !worldstr.equals("%notdefined")){
            final org.bukkit.World world = Bukkit.getWorld(worldstr);

            arena.worldName = worldstr;

            if(world != null)
                arena.setWorld(world);

            if(tmpArena == null)
                loadWorld(worldstr, arena.getWorldEnvironment(), arena, 0);
        }

        // The value is Base64 over ASCII bytes; if decoding or parsing fails, the properties are
        // reset to a null value and the load goes on.
        if(slimeworldproperties != null && !slimeworldproperties.isEmpty()){
            try {
                final byte[] data = java.util.Base64.getDecoder().decode(slimeworldproperties.getBytes(StandardCharsets.US_ASCII));

                arena.getSlimeProperties().fromBytes(data);
            } catch(Exception e){
                e.printStackTrace();

                arena.getSlimeProperties().setValue(null);
            }
        }

        // The icon is only set when the parsed item has item meta; otherwise the default icon
        // stays.
        if(iconstr != null){
            final ItemStack item = ItemUtils.parseItem(iconstr);

            if(item != null && item.getItemMeta() != null)
                arena.setIcon(ItemUtils.parseItem(iconstr));
        }

        // Authors are comma separated and trimmed of leading and trailing spaces and tabs, e.g. "
        // ab ,\tcd," gives "ab" and "cd"; empty pieces are dropped.
        if(madeby != null){
            for(String name2 : madeby.split(",")){
                while(name2.startsWith(" ") || name2.startsWith("\t"))
                    name2 = name2.substring(1);

                while(name2.endsWith(" ") || name2.endsWith("\t"))
                    name2 = name2.substring(0, name2.length() - 1);

                if(!name2.isEmpty())
                    arena.getAuthors().add(name2);
            }
        }

        // Status is only applied to non-clone arenas; a non-numeric value throws
        // NumberFormatException, which reloadArenas catches.
        if(tmpArena == null && statusid != null)
            arena.updateStatus(ArenaStatus.fromLegacyId(Integer.valueOf(statusid)), true);

        if(lobbyenvstr != null){
            final World.Environment env = BukkitLookup.getEnvironment(lobbyenvstr);

            if(env != null)
                arena.setLobbyEnvironment(env);
        }

        // Same rules as the arena world, but the world goes onto the lobby location and is loaded
        // as type 1.
        if(lobbywstr != null && !lobbywstr.equals("%notdefined")){
            final org.bukkit.World world = Bukkit.getWorld(lobbywstr);

            arena.lobbyWorldName = lobbywstr;

            if(world != null)
                arena.getLobbyLocation().setWorld(world);

            if(tmpArena == null)
                loadWorld(lobbywstr, arena.getLobbyEnvironment(), arena, 1);
        }

        // Each lobby coordinate is applied on its own, so a partial set leaves the other
        // components at their defaults.
        if(lobbyX != null)
            arena.getLobbyLocation().setX(lobbyX);

        if(lobbyY != null)
            arena.getLobbyLocation().setY(lobbyY);

        if(lobbyZ != null)
            arena.getLobbyLocation().setZ(lobbyZ);

        if(lobbyY2 != null)
            arena.getLobbyLocation().setYaw(lobbyY2.floatValue());

        if(lobbyP2 != null)
            arena.getLobbyLocation().setPitch(lobbyP2.floatValue());

        if(minX != null)
            arena.getMinPosition().setX(minX);

        // Before minor version 17 a negative minY is clamped to 0, e.g. -64 becomes 0; from 17 on
        // the value is kept as stored.
        if(minY != null){
            if(ServerVersion.getCurrentHandler().getMinorVersion() < 17){
                if(minY >= 0)
                    arena.getMinPosition().setY(minY);
                else
                    arena.getMinPosition().setY(0);
            } else
                arena.getMinPosition().setY(minY);
        }

        if(minZ != null)
            arena.getMinPosition().setZ(minZ);

        if(maxX != null)
            arena.getMaxPosition().setX(maxX);

        // Before minor version 17 maxY is capped at 255, e.g. 319 becomes 255; from 17 on it is
        // kept as stored.
        if(maxY != null){
            if(ServerVersion.getCurrentHandler().getMinorVersion() < 17){
                if(maxY <= 255)
                    arena.getMaxPosition().setY(maxY);
                else
                    arena.getMaxPosition().setY(255);
            } else
                arena.getMaxPosition().setY(maxY);
        }

        if(maxZ != null)
            arena.getMaxPosition().setZ(maxZ);

        if(teamprs != null)
            arena.setPlayersPerTeam(teamprs);

        if(flag_minplayers != null)
            arena.setMinPlayers(flag_minplayers);

        if(flag_hascustomname != null)
            arena.setHasCustomName(flag_hascustomname);

        if(flag_customname != null)
            arena.setCustomName(flag_customname);

        // A key such as "RED_enabled" with value "true" (any case) enables the team named "RED";
        // any other value and unknown team names are ignored.
        for(de.ralvoria.bedwars.libraries.configmanager2.objects.Config enabledCfg : c.getConfigsWhichEndWith("_enabled")){
            if(enabledCfg.getValue().equalsIgnoreCase("true")){
                final Team team = Team.getByName(enabledCfg.getName().replace("_enabled", ""));

                if(team != null)
                    arena.getTeamData().setTeamEnabled(team, true);
            }
        }

        // Bed values are "x,y,z,direction"; fewer than four parts or a non-numeric coordinate
        // throws, which aborts this file's load.
        for(de.ralvoria.bedwars.libraries.configmanager2.objects.Config bedcfg : c.getConfigsWhichEndWith("_bed")){
            final Team team = Team.getByName(bedcfg.getName().replace("_bed", ""));

            if(team == null)
                continue;

            final String[] split = bedcfg.getValue().split("\\,");
            final XYZD bedlocation = new XYZD(Double.valueOf(split[0]), Double.valueOf(split[1]), Double.valueOf(split[2]));
            XYZD.Direction direction;

            if(NumberUtil.isInt(split[3])) // older maps are storing the direction as a number
                direction = XYZD.Direction.fromLegacy(Integer.parseInt(split[3]));
            else
                direction = XYZD.Direction.fromName(split[3]);

            // If the direction cannot be resolved, the XYZD keeps its default direction.
            if(direction != null)
                bedlocation.setDirection(direction);

            arena.getTeamData().setBedLocation(bedlocation, team);
        }

        // Spawn values are "x,y,z,yaw,pitch", with yaw and pitch narrowed to float; missing parts
        // throw as with beds.
        for(de.ralvoria.bedwars.libraries.configmanager2.objects.Config spawncfg : c.getConfigsWhichEndWith("_spawn")){
            final Team team = Team.getByName(spawncfg.getName().replace("_spawn", ""));

            if(team == null)
                continue;

            final String[] split = spawncfg.getValue().split("\\,");
            final XYZYP spawnpoint = new XYZYP(Double.valueOf(split[0]), Double.valueOf(split[1]),
                    Double.valueOf(split[2]), (float) Double.valueOf(split[3]).doubleValue(), (float) Double.valueOf(split[4]).doubleValue());

            arena.getTeamData().setTeamSpawn(spawnpoint, team);
        }

        // Format is "spawnerId,x,y,z", and ids not found in Registries.dropTypes are skipped.
        // addSpawner is deferred to the main thread rather than run on the loading thread.
        for(de.ralvoria.bedwars.libraries.configmanager2.objects.Config spawnercfg : c.getConfigs("itemspawner")){
            final String[] split = spawnercfg.getValue().split("\\,");
            final java.util.Optional<Spawner2> _spawner = Registries.dropTypes.find(split[0]);

            if(!_spawner.isPresent())
                continue;

            // For a value like "id,10.5,64.0,-3.0" the spawner sits at (10.5, 64.0, -3.0).
            final XYZ location = new XYZ(Double.valueOf(split[1]), Double.valueOf(split[2]), Double.valueOf(split[3]));
            final DropSpawner spawner = DropSpawner.create(_spawner.get(), arena, location);

            // The spawner object is built on this thread; only adding it to the arena is queued to
            // the main thread.
            MainThread.runSync(() -> {
                arena.addSpawner(spawner);
            });
        }

        // Unlike beds and spawns, a spectator point with other than five numeric parts is skipped
        // silently instead of throwing.
        if(specs != null){
            final String[] split = specs.split(",");

            if(split.length == 5 && NumberUtil.isDouble(split[0]) && NumberUtil.isDouble(split[1]) && NumberUtil.isDouble(split[2])
                    && NumberUtil.isDouble(split[3]) && NumberUtil.isDouble(split[4])){
                arena.setSpectatorPoint(new XYZYP(Double.valueOf(split[0]), Double.valueOf(split[1]), Double.valueOf(split[2]),
                        (float) Double.valueOf(split[3]).doubleValue(), (float) Double.valueOf(split[4]).doubleValue()));
            }
        }

        // The value is Base64 over UTF-8 text handed to the persistent storage; on failure the
        // trace is printed and the load continues.
        if(persistentStorageStr != null){
            try {
                final String data = new String(java.util.Base64.getDecoder().decode(persistentStorageStr), StandardCharsets.UTF_8);

                arena.getApiArena().getPersistentStorage().deserialize(new StringReader(data));
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // default values
        if(arena.getTeamData().getEnabledTeams().size() == 0){
            // An arena with no enabled team after parsing gets RED and BLUE, so a loaded arena
            // always has at least two enabled teams.
            arena.getTeamData().setTeamEnabled(Team.RED, true);
            arena.getTeamData().setTeamEnabled(Team.BLUE, true);
        }

        // Values are separated by ";", e.g. "12.5;30.0" offers 12.5 then 30.0; a non-numeric entry
        // throws NumberFormatException.
        if(regenDurtationsStr != null && !regenDurtationsStr.isEmpty()){
            for(String regenDurationStr : regenDurtationsStr.split(";"))
                arena.regenerationDurations.offer(Double.parseDouble(regenDurationStr));
        }

        // done
        final AtomicBoolean result = new AtomicBoolean();

        // Everything that touches registration runs on the main thread. The child is linked to its
        // parent before the callback and before addArena, and unlinked again if
        // addArena refuses it.
        final Runnable task = () -> {
            // Linking happens first so the callback and addArena already see the clone attached to
            // its parent.
            if(tmpArena != null){
                arena.parent = tmpArena;
                tmpArena.clones.add(arena);
            }

            // callback
            if(callback != null)
                callback.accept(arena);

            // add to the server
            result.set(ServiceRegistry.arenaManager.addArena(arena));

            // A refused arena is removed from the parent's clone list and its listeners are not
            // notified.
            if(!result.get()){
                if(tmpArena != null)
                    tmpArena.clones.remove(arena);
                return;
            }

            // check the game
            if(tmpArena == null && arena.getStatus() != ArenaStatus.STOPPED){
                // Only non-clone arenas whose loaded status is not STOPPED are checked: any issue
                // reported through the event gives STOPPED, LOBBY stays LOBBY, and every other
                // status becomes RESETTING.
                ArenaStatus status = null;
                final ArenaEnableEvent event = new ArenaEnableEvent(arena.getApiArena(), arena.getIssues(), null);

                Bukkit.getPluginManager().callEvent(event);

                if(event.hasIssues()){
                    Logger.warn("Stopped arena because it has " + event.getIssues().size() + " problems.", arena);
                    status = ArenaStatus.STOPPED;
                } else if(arena.getStatus() == ArenaStatus.LOBBY)
                    status = ArenaStatus.LOBBY;
                else
                    status = ArenaStatus.RESETTING;

                // The arena first goes through updateStatus to STOPPED and then has the chosen
                // status set directly; the save afterwards is queued on the executor.
                arena.updateStatus(ArenaStatus.STOPPED, true);
                arena.setStatus(status);
                saveArenaAsync(arena);
            }

            // listeners
            for(ArenaListener l : listeners)
                l.onArenaLoaded(arena);
        };

        // With sync the caller blocks until the task has run, so result holds addArena's answer;
        // without it the task is only queued and result is still false at the return.
        if(sync)
            MainThread.runSyncAndWait(task);
        else
            MainThread.runSync(task);

        // return
        if(!sync || result.get())
            return arena;
        else
            return null;
    }

    /**
     * Saves each registered arena one after another through the locked write path.
     */
    public static void saveAll(){
        BedwarsGlobals.arenas.forEach(ArenaFiles::saveArena);
    }

    /**
     * Queues the write on the executor under the file's lock and returns without waiting.
     */
    public static void saveArenaAsync(final Arena2 arena){
        final File file = getArenaFile(arena);

        BedwarsGlobals.fileLockExecutor.submitLocked(file, () -> {
            writeArena(arena, file);
        });
    }

    /**
     * Runs the write under the file's lock through runLocked, the same call loadArena uses to
     * read.
     */
    public static void saveArena(final Arena2 arena){
        final File file = getArenaFile(arena);

        BedwarsGlobals.fileLockExecutor.runLocked(file, () -> {
            writeArena(arena, file);
        });
    }

    /**
     * Clones (arenas with a parent) are never written. Both callers pass getArenaFile(arena), so
     * the target is always in arenaDataFolder.
     */
    private static void writeArena(final Arena2 arena, final File file){
        if(arena.parent != null)
            return;

        final ConfigManager c = new ConfigManager(file);

        // An arena that is not registered can create a new file but never overwrites an existing
        // one.
        if(!BedwarsGlobals.arenas.contains(arena) && c.exists())
            return;

        // The file content is built from the comment and keys added below, then saved in one step
        // at the end.
        c.addComment("Stay carefully here!");
        c.addEmptyLine();
        c.addConfig("world", arena.worldName != null ? arena.worldName : "null");
        c.addConfig("worldEnv", arena.getWorldEnvironment().name());
        c.addConfig("icon", ItemUtils.toKey(arena.getIcon()));
        c.addConfig("madeby", String.join(", ", arena.getAuthors()));
        // Status is stored as its legacy id, which readArena turns back with fromLegacyId.
        c.addConfig("status", arena.getStatus().getLegacyId());

        // Lobby keys are written only when a lobby world name is set; otherwise readArena keeps
        // the lobby defaults.
        if(arena.lobbyWorldName != null){
            c.addConfig("lobbyWorld", arena.lobbyWorldName);
            c.addConfig("lobbyWorldEnv", arena.getLobbyEnvironment().name());
            c.addConfig("lobbyX", arena.getLobbyLocation().getX());
            c.addConfig("lobbyY", arena.getLobbyLocation().getY());
            c.addConfig("lobbyZ", arena.getLobbyLocation().getZ());
            c.addConfig("lobbyYaw", arena.getLobbyLocation().getYaw());
            c.addConfig("lobbyPitch", arena.getLobbyLocation().getPitch());
        }
        // Region bounds are written only for the REGION regeneration type.
        if(arena.getRegenerationType() == RegenerationType.REGION){
            c.addConfig("minX", arena.getMinPosition().getX());
            c.addConfig("minY", arena.getMinPosition().getY());
            c.addConfig("minZ", arena.getMinPosition().getZ());
            c.addConfig("maxX", arena.getMaxPosition().getX());
            c.addConfig("maxY", arena.getMaxPosition().getY());
            c.addConfig("maxZ", arena.getMaxPosition().getZ());
        }

        c.addConfig("rt", arena.getRegenerationType().name());

        // Written as five comma-separated numbers, the exact shape readArena requires for the
        // spectator point.
        if(arena.getSpectatorPoint() != null)
            c.addConfig("spectator-point", arena.getSpectatorPoint().getX() + "," + arena.getSpectatorPoint().getY() + "," + arena.getSpectatorPoint().getZ() + "," + arena.getSpectatorPoint().getYaw() + "," + arena.getSpectatorPoint().getPitch());

        c.addConfig("playersinteam", arena.getPlayersPerTeam());

        c.addConfig("flag-MinPlayers", arena.getMinPlayers());
        c.addConfig("flag-HasCustomName", arena.hasCustomName());
        c.addConfig("flag-CustomName", arena.getCustomName());

        // Teams, beds, spawns and spawners are written only for normal regeneration types;
        // disabled teams are left out, so on reading they stay disabled.
        if(arena.getRegenerationType().isNormal()){
            for(Team team : Team.values()){
                if(!arena.getTeamData().getEnabledTeams().contains(team))
                    continue;

                final XYZD bed = arena.getTeamData().getBedLocation(team);
                final XYZYP spawn = arena.getTeamData().getTeamSpawn(team);

                c.addConfig(team.name() + "_enabled", true);

                // The direction is written by name; readArena accepts both names and the older
                // numeric form.
                if(bed != null)
                    c.addConfig(team.name() + "_bed", bed.getX() + "," + bed.getY() + "," + bed.getZ() + "," + bed.getDirection().name());

                if(spawn != null)
                    c.addConfig(team.name() + "_spawn", spawn.getX() + "," + spawn.getY() + "," + spawn.getZ() + "," + spawn.getYaw() + "," + spawn.getPitch());
            }

            for(DropSpawner spawner : arena.getSpawners()){
                final XYZ loc = spawner.getLocation();

                // The same "itemspawner" key is added once per spawner, and readArena reads them
                // all back with getConfigs.
                c.addConfig("itemspawner", spawner.getSpawnerType().getId() + "," + loc.getX() + "," + loc.getY() + "," + loc.getZ());
            }

        }

        // Only true is written; on reading, a missing key leaves the slime flag at its default.
        if(arena.isSlimeWorld())
            c.addConfig("world-is-slimeformat", true);

        // If the properties cannot be turned into bytes, the key is omitted and the rest of the
        // file is still written.
        if(arena.getSlimeProperties().isPresent()){
            try {
                c.addConfig("slimeworld-properties", java.util.Base64.getEncoder().encodeToString(arena.getSlimeProperties().toBytes()));
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        {
            // Mirrors the read side: the storage is serialized to text, encoded as UTF-8 and then
            // Base64.
            final StringWriter w = new StringWriter();

            arena.getApiArena().getPersistentStorage().serialize(w);

            c.addConfig("persistent-storage", java.util.Base64.getEncoder().encodeToString(w.toString().getBytes(StandardCharsets.UTF_8)));
        }

        // Each value is turned into a string and joined with ";", e.g. values printing as 12.5 and
        // 30.0 give "12.5;30.0".
        c.addConfig("regen-durations", arena.regenerationDurations.stream().map(Object::toString).collect(Collectors.joining(";")));

        FileIO.writeFileSafely(c.getFile(), w -> {
            c.save(w);
        });
    }

    /**
     * A case-insensitive linear scan of arenaNames, so it can only report a match while a reload
     * is in progress.
     */
    public static boolean hasArenaName(final String needle){
        for(String name : arenaNames){
            if(name.equalsIgnoreCase(needle))
                return true;
        }

        return false;
    }

    /**
     * Type 0 is the arena world and type 1 the lobby world. An already loaded world returns at
     * once unless the arena is a slime world.
     */
    private static void loadWorld(final String world, final World.Environment env, final Arena2 arena, final int type) {
        if(Bukkit.getWorld(world) != null){
            if(!arena.isSlimeWorld())
                return;
        } else
            Logger.info("The world \"" + world + "\" doesn't exist, we are trying to load it manually.", arena);

        // The latch is created inside the main-thread task but awaited here after runSyncAndWait
        // returns, so it is passed out through this reference.
        final AtomicReference<CountDownLatch> latchRef = new AtomicReference<>();

        MainThread.runSyncAndWait(() -> {
            // type 0 is the arena world, type 1 the lobby world
            final Runnable successTask = () -> {
                switch(type){
                case 0:
                    arena.setWorld(Bukkit.getWorld(world));
                    break;

                case 1:
                    arena.getLobbyLocation().setWorld(Bukkit.getWorld(world));
                    break;

                default:
                    new UnexpectedException("type = " + type).printStackTrace();
                }
            };

            if(arena.isSlimeWorld()){
                // slime world manager
                if(!Config2.slimeworldmanager_enabled){
                    Logger.warn("Failed loading world '" + world + "' as SlimeWorld: \"slimeworldmanager-enabled\" config in config.yml is disabled", arena);
                    return;
                }

                if(!BedwarsGlobals.hookManager.isHooked(HookType.SlimeWorldManager)){
                    Logger.warn("Failed loading world '" + world + "' as SlimeWorld: \"SlimeWorldManager\" plugin is missing", arena);
                    return;
                }

                // Slime loading is done only for the arena world; a lobby world of a slime arena
                // is neither loaded here nor waited for.
                if(type != 0)
                    return;

                // The latch is counted down in the finally block of the callback, so it reaches
                // zero on success and on failure alike.
                latchRef.set(new CountDownLatch(1));

                final SlimeWorldStorage storage = BedwarsGlobals.hookManager.getHook(SlimeWorldStorage.class);

                // The callback receives an Optional throwable: empty means the world loaded and
                // successTask assigns it.
                storage.saveWorldAsync(world, Regenerator.fileOf(arena), arena.getSlimeProperties(), (throwableOpt) -> {
                    try {
                        if(throwableOpt.isPresent()){
                            Logger.warn("Failed loading world \"" + world + "\" as SlimeWorld.", arena);
                            throwableOpt.get().printStackTrace();
                        } else {
                            Logger.info("Success loading world \"" + world + "\" as SlimeWorld!", arena);
                            successTask.run();
                        }
                    } finally {
                        latchRef.get().countDown();
                    }
                });

            } else {
                // vanilla way
                if(BukkitLookup.loadWorld(new WorldCreator(world).environment(env).generator(ServerVersion.getNms().createChunkGenerator()))){
                    // The world is assigned to the arena before the success message is logged.
                    successTask.run();
                    Logger.info("Success loading world \"" + world + "\"!", arena);
                } else {
                    Logger.warn("Failed loading world \"" + world + "\".", arena);
                }
            }
        });

        // Waits only when the slime path created a latch; an interruption ends the wait, and the
        // method returns without rethrowing.
        if(latchRef.get() != null){
            try {
                latchRef.get().await();
            } catch(InterruptedException e1){}
        }
    }

    public static boolean isLoading(){
        return loading;
    }

    /**
     * Returns the shared list itself, which the reload fills and later clears.
     */
    public static List<String> getArenaNames(){
        return arenaNames;
    }

    /**
     * onArenaLoaded runs on the main thread once per arena that BedwarsGlobals accepted.
     * onArenasReloaded runs on the main thread after every file of a reload has been passed to
     * loadArena.
     */
    public interface ArenaListener {

        void onArenaLoaded(Arena2 arena);

        void onArenasReloaded();
    }

}
