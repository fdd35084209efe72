/*
 * Clones arenas so that more copies of a map can run at once. A worker thread takes queued
 * requests, copies the base arena's config and world-properties files under a free name, and loads
 * the copy. It then hands the copy to the main thread to be built, either in a world of its own or
 * packed beside other clones in a shared world with its coordinates shifted. The byte state gates
 * the loop, the queue and the per-environment pools. Generated worlds carry a marker file, which
 * is the only way the cleanup code tells them apart from other worlds before deleting them.
 */
package de.ralvoria.bedwars;

import com.google.common.io.Files;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.ArenaCloningManager;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.QueuedCloningArena;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.location.XYZ;
import de.ralvoria.bedwars.tools.location.XYZD;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;

/**
 * Runs the clone queue and keeps track of the worlds created for clones. Call run() once to start
 * it and shutdown(...) to stop it.
 */
public class ArenaCloningManagerImpl implements ArenaCloningManager {

    /**
     * A world folder is deleted at startup or on unload only when it holds this file and also a
     * "region" folder.
     */
    private static final String MARKER_FILE_NAME = "mbedwars-do-not-touch";
    /**
     * Half-width of the square that region clones are packed into. Placements range from -131000
     * to +131000 on X and Z.
     */
    private static final int MAX_COORD = 131000;

    /**
     * 0 means idle, and run() may start. 1 means active. 2 is set by shutdown(false) so the loop
     * ends by itself. -1 is set by shutdown(true) after it interrupts the worker. The worker's
     * finally block puts it back to 0.
     */
    private byte state = 0;
    private Thread thread = null;
    /**
     * The worker thread polls this queue while other callers add, remove and iterate, so it needs
     * a concurrent collection.
     */
    private Queue<CloningQueueEntry> queue = new ConcurrentLinkedDeque<>();
    /**
     * One pool per world environment. Each pool lists the shared worlds that region-type clones
     * are packed into.
     */
    private Map<World.Environment, EnvironmentPool> regenPools = new EnumMap<>(World.Environment.class);


    @Override
    public boolean isActive() {
        // States 2 and -1 both report inactive, so no queue access is allowed while shutting down.
        return state == 1;
    }

    @Override
    public Collection<Arena> getClonedArenas() {
        // An arena counts as a clone only while its cloneSource is set.
        return BedwarsGlobals.arenas.stream()
                .filter(arena -> arena.cloneSource != null)
                .map(de.ralvoria.bedwars.game.arena.Arena::getApiArena)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<World> getClonePurposeWorlds() {
        // distinct() is needed because several region clones can share one world.
        return BedwarsGlobals.arenas.stream()
                .filter(arena -> arena.cloneSource != null && arena.getWorld() != null)
                .map(de.ralvoria.bedwars.game.arena.Arena::getWorld)
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public Collection<Arena> getQueue() {
        // Returns an empty list whenever inactive, even if entries are still waiting in the queue.
        if(!this.isActive())
            return Collections.emptyList();

        return this.queue.stream()
                .map(entry -> entry.arena.getApiArena())
                .collect(Collectors.toList());
    }

    @Override
    public Collection<QueuedCloningArena> getQueueEntries() {
        if(!this.isActive())
            return Collections.emptyList();

        // A read-only view of the live queue, so it changes as the worker polls.
        return Collections.unmodifiableCollection(queue);
    }

    @Override
    public boolean addToQueue(final QueuedCloningArena arena) {
        Validate.notNull(arena, "entry");

        // getNative() must return the internal arena type, or this cast throws.
        final de.ralvoria.bedwars.game.arena.Arena internalArena = (de.ralvoria.bedwars.game.arena.Arena) arena.getArena().getNative();
        final Consumer<Optional<Arena>> callback = arena.getCallback();

        // A rejected entry has its callback run at once with an empty result, so the caller still
        // hears back. Passing isIgnoringLimits skips only the per-arena count limits, not the
        // other checks.
        if(!this.isActive() || !this.canAutoClone(internalArena, arena.isIgnoringLimits())) {
            if(callback != null)
                callback.accept(Optional.empty());

            return false;
        }

        // Wrapping the entry sends its callback through the main thread and converts the result to
        // the API arena.
        this.queue.add(new CloningQueueEntry(arena));
        return true;
    }

    @Override
    public boolean removeFromQueue(final Arena arena) {
        Validate.notNull(arena, "arena");

        if(!this.isActive())
            return false;

        final Iterator<CloningQueueEntry> iterator = this.queue.iterator();

        while(iterator.hasNext()) {
            // Matches by identity on the API arena object.
            if(iterator.next().arena.getApiArena() == arena) {
                // Only the first matching entry is removed, and its callback is not called.
                iterator.remove();
                return true;
            }
        }

        return false;
    }

    /**
     * Lists counters for diagnostics. The last line adds up the slots across all regen pools.
     */
    public String[] getDebugInfo() {
        return new String[] {
                "Active: " + this.isActive(),
                "State: " + this.state,
                "Thread: " + this.thread,
                "Enqueued: " + this.queue.size(),
                "Cloned Worlds: " + this.getClonePurposeWorlds().size(),
                "Regen Env States: " + this.regenPools.size(),
                "Regen Env Worlds: " + this.regenPools.values().stream()
                        .mapToInt(pool -> pool.plots.size())
                        .sum()
        };
    }

    /**
     * Does nothing unless idle, so a second call while running starts no second worker.
     */
    public void run() {
        if(this.state != 0)
            return;

        // go
        this.state = 1;
        // Worlds left on disk with the marker are deleted before any new clones are made.
        this.cleanupStaleWorlds();

        // start thread
        this.thread = new GameThread(GameThread.Type.ARENA_AUTO_CLONING, () -> {
            // Declared outside the inner try so that the generic catch can fail the callback of
            // the entry that threw.
            CloningQueueEntry entry = null;

            try{
                while(this.isActive()) {
                    try{
                        // clone queued arenas
                        while((entry = this.queue.poll()) != null) {
                            // Entries are handled one at a time, with a 500 ms pause between them.
                            this.processQueueEntry(entry);
                            Thread.sleep(500);
                        }

                        // Cleared before collecting, so an exception thrown while collecting does
                        // not fail the callback of an entry that was already handled.
                        entry = null;

                        // collect arenas for queue
                        this.queue.addAll(this.collectAutoCloneRequests());
                        // Auto-clone requests are added once per pass, and then the loop waits 5
                        // seconds before it polls again.
                        Thread.sleep(5_000);
                    }catch(InterruptedException e) {
                        // shutdown(true) interrupts the sleeps, which ends the loop.
                        break; // thread has been shut down
                    }catch(Exception e) {
                        e.printStackTrace();

                        // Only the entry being processed when the error hit is failed. The rest
                        // stay queued.
                        if(entry != null)
                            entry.callback.accept(Optional.empty());

                        // prevent console from getting spammed n stuff
                        BedwarsGlobals.sleep(5_000);
                    }
                }
            }finally{
                // Runs however the loop ends. Clone worlds are unloaded on the main thread before
                // state returns to 0, and only then can run() start again.
                MainThread.runSyncAndWait(this::unloadAllCloneWorlds);
                this.state = 0;
            }
        });

        this.thread.start();
    }

    /**
     * With a false flag, the worker notices state 2 only at its next loop check, which can be
     * after a 5-second sleep, and then cleans up in its finally block. With true, the thread is
     * interrupted and cleanup runs at once on the calling thread.
     */
    public void shutdown(final boolean addThatDamnEntryToArenaWhatTheFuck) {
        if(this.state != 1)
            return;

        if(!addThatDamnEntryToArenaWhatTheFuck)
            this.state = 2;
        else{
            this.thread.interrupt();
            this.state = -1;

            // now cleanup
            this.unloadAllCloneWorlds();
        }
    }

    public void cleanupStaleWorlds() {
        // Scans every folder in the server's world container.
        for(final File worldFile : Bukkit.getWorldContainer().listFiles()) {
            if(!worldFile.isDirectory())
                continue;

            final File markerFile = new File(worldFile, MARKER_FILE_NAME);
            final File regionFolder = new File(worldFile, "region");

            // Both the marker file and the region folder must exist before a folder is touched.
            if(markerFile.exists() && regionFolder.exists()) {
                // If the world is still loaded, the folder is deleted only when unloading
                // succeeds.
                final World world = ParseUtil.findWorldByFile(worldFile);

                if(world == null || teleportAndUnloadWorld(world))
                    FileIO.deleteRecursively(worldFile);
            }
        }
    }

    /**
     * Drops clone status from every arena, unloads clone worlds, empties the pools, and fails
     * every pending request.
     */
    private void unloadAllCloneWorlds() {
        // restore arenas
        for(final de.ralvoria.bedwars.game.arena.Arena arena : new ArrayList<>(BedwarsGlobals.arenas)) {
            if(arena.cloneSource != null)
                arena.setCloneSource(null);
        }

        // unload worlds
        for(final World world : this.getClonePurposeWorlds())
            this.unloadCloneWorld(world);

        // New region clones after this start from empty pools.
        this.regenPools.clear();

        // clear queue
        this.queue.forEach(entry -> entry.callback.accept(Optional.empty()));
        // Each pending entry's callback runs with an empty result before the queue is emptied.
        this.queue.clear();
    }

    /**
     * Runs on the worker thread. It copies the base files, loads the clone and hands it to the
     * main thread. The finally block fails the callback on any early return or exception before
     * that hand-off.
     */
    private void processQueueEntry(final CloningQueueEntry entry) throws Exception {
        // Becomes true only once the callback has been passed to regenerateArena, which from then
        // on is in charge of answering it.
        boolean success = false;

        try{
            // check if it's regenerateable
            final de.ralvoria.bedwars.game.arena.Arena base = entry.arena;

            // Checked again with limits ignored, because the arena may have been stopped, cloned
            // or removed while the entry waited.
            if(!this.canAutoClone(base, true))
                return;

            // create arena
            String newName = null;
            // Tries "name#1", "name#2" and so on until no arena has that name. For example, if
            // "Castle#1" exists, the result is "Castle#2".
            int suffix = 1;

            do{
                newName = base.getName() + "#" + (suffix ++);
            }while(newName == null || BedwarsGlobals.getArenaByName(newName) != null);

            final Object lock = null;
            // The base config is copied into the temporary arena folder under the new name,
            // together with the base's world-properties file.
            final File file1 = new File(BedwarsGlobals.arenaDataFolder, base.getName() + ".cfg");
            final File file2 = new File(BedwarsGlobals.arenaDataTmpFolder, newName + ".cfg");
            final File file3 = SlimeWorldProperties.getFile(base);
            final File file4 = SlimeWorldProperties.resolveFile(base, newName, true);

            // If either source file is missing, nothing is copied, and the finally block fails the
            // callback.
            if(file1.exists() && file3.exists()) {
                // copy files
                Files.copy(file1, file2);
                Files.copy(file3, file4);

                if(file2.exists() && file4.exists()) {
                    // load clone
                    final de.ralvoria.bedwars.game.arena.Arena newArena = ArenaFiles.loadArena(newName, base, true, arena -> {
                        // The clone shows the base's display name, locked, unless its loaded
                        // config already set a custom name.
                        if(!arena.hasCustomName()) {
                            arena.setCustomName(base.getDisplayName());
                            arena.setCustomNameLocked(true);
                        }

                        // A players-per-team value chosen when the entry was created overrides the
                        // copied one.
                        if(entry.getApplyingPlayersPerTeam() != null)
                            arena.setPlayersPerTeam(entry.getApplyingPlayersPerTeam());
                    });

                    // A failed load leaves success false, so the finally block fails the callback.
                    if(newArena == null)
                        return;

                    // Block work is scheduled on the main thread. From here on, regenerateArena
                    // and the methods it calls answer the callback.
                    MainThread.runSync(() -> this.regenerateArena(newArena, base, entry.callback));

                    // we're done now
                    success = true;
                }else
                    return;
            }
        }finally{
            if(!success)
                entry.callback.accept(Optional.empty());
        }
    }

    /**
     * Chooses how the clone is built from its regeneration type.
     */
    private void regenerateArena(final de.ralvoria.bedwars.game.arena.Arena arena, final de.ralvoria.bedwars.game.arena.Arena base, final Consumer<Optional<de.ralvoria.bedwars.game.arena.Arena>> callback) {
        switch (arena.getRegenerationType()) {
            case WORLD:
                this.regenerateWorldArena(arena, base, callback);
                break;

            case REGION:
                this.regenerateRegionArena(arena, base, callback);
                break;

            // Any other type cannot be cloned, so the arena loses its clone status and the request
            // fails.
            default:
                arena.setCloneSource(null);
                callback.accept(Optional.empty());
                break;
        }
    }

    /**
     * Gives the clone a world of its own. A slime-world base is loaded asynchronously through the
     * hook under a fresh name. Any other base gets a new generated world. In both cases
     * finishWorldClone runs once the world exists, and every failure clears the clone status and
     * answers with an empty result.
     */
    private void regenerateWorldArena(
            final de.ralvoria.bedwars.game.arena.Arena arena,
            final de.ralvoria.bedwars.game.arena.Arena base,
            final Consumer<Optional<de.ralvoria.bedwars.game.arena.Arena>> callback) {

        if(base.isSlimeWorld()) {
            if(!BedwarsGlobals.hookManager.isHooked(HookType.SlimeWorldManager)) {
                arena.setCloneSource(null);
                callback.accept(Optional.empty());
                return;
            }

            // Called before the world loads, because the loader needs the name and the arena
            // stores it first.
            final String newWorldName = this.nextWorldName();

            arena.setSlimeWorldName(newWorldName);
            BedwarsGlobals.hookManager.getHook(SlimeWorldLoader.class).loadWorld(newWorldName, SlimeWorldProperties.getFile(arena), arena.getSlimeLoadProperties(), could_be_exception -> {
                if(could_be_exception.isPresent()) {
                    could_be_exception.get().printStackTrace();
                    arena.setCloneSource(null);
                    callback.accept(Optional.empty());
                    return;
                }

                // The loader reports only an exception, so the loaded world is looked up by its
                // name.
                final World world = Bukkit.getWorld(newWorldName);

                if(world == null) {
                    arena.setCloneSource(null);
                    callback.accept(Optional.empty());
                    return;
                }

                arena.setWorld(world);
                this.finishWorldClone(arena, base, callback);
            });
        }else{
            // createCloneWorld returns null if it could not write the marker file.
            final World world = this.createCloneWorld(arena);

            if(world == null) {
                arena.setCloneSource(null);
                callback.accept(Optional.empty());
                return;
            }

            arena.setWorld(world);
            this.finishWorldClone(arena, base, callback);
        }
    }

    /**
     * Runs the arena's regeneration in its new world. On success it copies every persistent
     * hologram to the same spot, moves the lobby into the new world and copies the world settings.
     * Coordinates do not change, because the whole world is its own copy.
     */
    private void finishWorldClone(
            final de.ralvoria.bedwars.game.arena.Arena arena,
            final de.ralvoria.bedwars.game.arena.Arena base,
            final Consumer<Optional<de.ralvoria.bedwars.game.arena.Arena>> callback) {

        arena.regenerate((Consumer<RegenerationResult>) result -> {
            if(!result.isSuccess()) {
                arena.setCloneSource(null);
                callback.accept(Optional.empty());
                return;
            }

            final World baseWorld = base.getWorld();
            final World newWorld = arena.getWorld();

            // apply holograms
            this.copyHolograms(
                    arena,
                    baseWorld, newWorld,
                    hologram -> true,
                    hologram -> hologram.getLocation());

            // lobby lobby
            if(base.isLobbyBreak() && baseWorld == base.getLobbyLocation().getWorld()) {
                // Only a lobby that was in the base world moves. It keeps its coordinates and
                // changes world.
                final Location loc = arena.getLobbyLocation();

                loc.setWorld(newWorld);
                arena.setLobbyLocation(loc);
            }

            // rules
            ParseUtil.copyWorldSettings(baseWorld, newWorld);

            // done
            callback.accept(Optional.of(arena));
        }, null);
    }

    /**
     * Packs the clone into a shared world of its environment. Its corners, offset, lobby, team
     * points, spawners and holograms are all shifted by the placement's X/Z offset before
     * regeneration. Y is never changed.
     */
    private void regenerateRegionArena(
            final de.ralvoria.bedwars.game.arena.Arena arena,
            final de.ralvoria.bedwars.game.arena.Arena base,
            final Consumer<Optional<de.ralvoria.bedwars.game.arena.Arena>> callback) {

        for(final World world : this.getClonePurposeWorlds()) {
            // For each world that hosts a current clone, its slots are taken out of the pool. A
            // pool left with no slots is removed, since returning null from computeIfPresent
            // deletes the map entry.
            this.regenPools.computeIfPresent(world.getEnvironment(), (environment, pool) -> {
                if(pool.plots.removeIf(slot -> slot.world == world))
                    return pool.plots.isEmpty() ? null : pool;

                return pool;
            });
        }

        // allocate in world
        final EnvironmentPool pool = this.regenPools.computeIfAbsent(arena.getEnvironment(), env -> new EnvironmentPool());
        // Set from inside the supplier. It tells a failed world creation apart from an arena too
        // large to fit.
        final AtomicBoolean couldNotCloneBecauseErrors = new AtomicBoolean();
        final ArenaPlacement placement = pool.allocateInPool(arena, () -> {
            final World world = createCloneWorld(arena);

            if(world != null)
                return new WorldRegionSlot(world);

            couldNotCloneBecauseErrors.set(true);
            return null;
        });

        // Only a failed world creation answers the callback here. An arena too large ends in the
        // exception.
        if(placement == null) {
            // either the arena doesn't fit into a world or creating a new world has failed
            if(couldNotCloneBecauseErrors.get()) {
                arena.setCloneSource(null);
                callback.accept(Optional.empty());
            }

            throw new IllegalStateException("Arena is way too large! It wouldn't fit inside a bedrock world");
        }

        // relocate
        arena.setWorld(placement.world);
        // Example: base pos1 X=100 and pos2 X=160 with cursorX=-131000 give minX=-131000,
        // maxX=-130940 and offsetX=-131100.
        arena.setPos1(new XYZ(
                placement.minX,
                arena.getPos1().getY(),
                placement.minZ
        ));
        arena.setPos2(new XYZ(
                placement.maxX,
                arena.getPos2().getY(),
                placement.maxZ
        ));

        // offset
        if(base.getOffset() != null)
            arena.setOffset(base.getOffset().clone().add(placement.offsetX, 0, placement.offsetZ));

        // offset lobby break
        if(ConfigValue.lobbybreak_enabled
                && base.isLobbyBreak()
                && base.getLobbyLocation().getWorld() == base.getWorld()) {

            // The lobby moves only when lobby break is on in config and the lobby was in the base
            // world. It then gets the same offset as the arena.
            final Location loc = arena.getLobbyLocation();

            loc.setWorld(placement.world);
            loc.add(placement.offsetX, 0, placement.offsetZ);
            arena.setLobbyLocation(loc);
        }

        // offset locations
        for(final Team team : arena.getTeamData().getTeams()) {
            // Spawn points and bed locations are shifted by the placement offset. Teams with
            // neither are skipped.
            final XYZYP spawnPoint = arena.getTeamData().getSpawnPoint(team);
            final XYZD bedLocation = arena.getTeamData().getBedLocation(team);

            if(spawnPoint != null)
                arena.getTeamData().setSpawnPoint(spawnPoint.clone().add(placement.offsetX, 0, placement.offsetZ), team);

            if(bedLocation != null)
                arena.getTeamData().setBedLocation(bedLocation.clone().add(placement.offsetX, 0, placement.offsetZ), team);
        }

        // remove default spawners
        new ArrayList<>(arena.getItemSpawners())
                .forEach(ArenaSpawner::remove);

        // add arena spawners
        for(final ArenaSpawner spawner : base.getItemSpawners()) {
            final XYZ loc = spawner.getLocation();

            arena.getApiArena().addSpawner(loc.clone().add(placement.offsetX, 0, placement.offsetZ), spawner.getDropType());
        }

        // apply holograms
        this.copyHolograms(
                arena,
                base.getWorld(), arena.getWorld(),
                hologram -> base.isInside(hologram.getLocation()),
                hologram -> hologram.getLocation().add(placement.offsetX, 0, placement.offsetZ));

        // regenerate
        arena.regenerate((Consumer<RegenerationResult>) result -> {
            // If regeneration fails, the clone status is dropped and the caller gets an empty
            // result.
            if(!result.isSuccess()) {
                arena.setCloneSource(null);
                callback.accept(Optional.empty());
                return;
            }

            // done
            callback.accept(Optional.of(arena));
        }, null);
    }

    /**
     * Builds at most one new request per arena that passes the limit checks. When modes are set in
     * config, each request takes the mode that currently has the fewest open instances.
     */
    private Collection<CloningQueueEntry> collectAutoCloneRequests() {
        final List<CloningQueueEntry> out = new ArrayList<>();

        for(final de.ralvoria.bedwars.game.arena.Arena arena : BedwarsGlobals.arenas) {
            if(!this.canAutoClone(arena, false))
                continue;

            // add
            if(ConfigValue.auto_cloning_modes.isEmpty())
                out.add(new CloningQueueEntry(arena, null));
            else{
                // distribute
                int bestMode = 1;
                // Starts at the maximum so the first mode always wins the first comparison. Ties
                // keep the earlier mode. For example, with modes [1, 2] and counts 2 and 0, mode 2
                // is chosen.
                int bestModeEntries = Integer.MAX_VALUE;

                for(final int mode : ConfigValue.auto_cloning_modes) {
                    // Counts, for this mode, the base and its clones that are in LOBBY or
                    // RESETTING, plus entries for it already queued.
                    int entries = 0;

                    // in lobby
                    if(arena.getPlayersPerTeam() == mode
                            && (arena.getStatus() == ArenaStatus.LOBBY
                            || arena.getStatus() == ArenaStatus.RESETTING))
                        entries += 1;

                    // in lobby clones
                    for(final de.ralvoria.bedwars.game.arena.Arena clone : arena.clones) {
                        if(clone.getPlayersPerTeam() == mode
                                && (clone.getStatus() == ArenaStatus.LOBBY
                                    || clone.getStatus() == ArenaStatus.RESETTING))
                            entries += 1;
                    }

                    // in queue
                    for(final CloningQueueEntry entry : this.queue) {
                        // Integer.equals avoids a NullPointerException when an entry has no
                        // players-per-team value.
                        if(entry.arena == arena && Integer.valueOf(mode).equals(entry.getApplyingPlayersPerTeam()))
                            entries += 1;
                    }

                    // choose it?
                    if(entries < bestModeEntries) {
                        // A strictly smaller count replaces the current choice.
                        bestMode = mode;
                        bestModeEntries = entries;
                    }
                }

                // Entries gathered in this pass are not yet in the queue, so they do not count
                // toward the choice.
                out.add(new CloningQueueEntry(arena, bestMode));
            }
        }

        return out;
    }

    /**
     * Refuses clones of clones, irregular regeneration types, stopped arenas, slime worlds without
     * the hook, arenas no longer listed, and excluded names. Unless told to ignore them, it also
     * applies the per-arena clone cap and the count of lobby instances.
     */
    private boolean canAutoClone(final de.ralvoria.bedwars.game.arena.Arena arena, boolean ignoreCloningLimits) {
        // ignore whatever that's not cloneable
        if(arena.cloneSource != null)
            return false;

        // The regeneration type must pass isNormal().
        if(!arena.getRegenerationType().isNormal())
            return false;

        // A stopped arena is never cloned.
        if(arena.getStatus() == ArenaStatus.STOPPED)
            return false;

        // slime world arenas are only supported when SlimeWorldManager is installed
        if(arena.getRegenerationType() == RegenerationType.WORLD
                && arena.isSlimeWorld()
                && !BedwarsGlobals.hookManager.isHooked(HookType.SlimeWorldManager))
            return false;

        // is it still managed?
        if(!BedwarsGlobals.arenas.contains(arena))
            return false;

        // check if it's excluded
        if(ConfigValue.auto_cloning_excluded_arenas.contains(arena.getName().toLowerCase()))
            return false;

        // Entries already queued count toward both limits below.
        if(!ignoreCloningLimits) {
            // check if max reached
            final int queuedEntries = (int) this.queue.stream().filter(entry -> entry.arena == arena).count();

            // A cap below 1 means no cap. For example, with a cap of 3, two clones and one queued
            // entry refuse any more.
            if(ConfigValue.auto_cloning_max_per_arena >= 1 && arena.clones.size() + queuedEntries >= ConfigValue.auto_cloning_max_per_arena)
                return false;

            // check if there are enough arenas there
            if((int) arena.clones
                        .stream()
                        .filter(clone -> clone.getStatus() == ArenaStatus.LOBBY || clone.getStatus() == ArenaStatus.RESETTING)
                        .count()
                    + queuedEntries
                    >=
                    ConfigValue.auto_cloning_lobby_arenas_count)
                return false;
        }

        // Reaching here means every check passed.
        return true;
    }

    /**
     * Checks only loaded worlds, so it returns the first prefix plus a number, counting from 1,
     * that Bukkit has no loaded world for.
     */
    private String nextWorldName() {
        String name;
        int i = 1;

        do {
            name = ConfigValue.auto_cloning_world_prefix + (i ++);
        } while(Bukkit.getWorld(name) != null);

        return name;
    }

    /**
     * Creates an empty world with the arena's environment and the plugin's generator, and marks it
     * for deletion. Returns null if the marker file cannot be written.
     */
    @Nullable
    private World createCloneWorld(final de.ralvoria.bedwars.game.arena.Arena arena) {
        // find new name
        final String name = this.nextWorldName();

        // create
        final World world = Bukkit.createWorld(
                new WorldCreator(name)
                        .environment(arena.getEnvironment())
                        .generator(ChunkGeneratorProvider.getGenerator()));

        // Autosave is turned off for the new world.
        world.setAutoSave(false);

        // place marker file
        try{
            // Without the marker, the cleanup code would never delete this world. So on failure
            // the world is unloaded and deleted right away.
            new File(world.getWorldFolder(), MARKER_FILE_NAME).createNewFile();
        }catch(Exception e) {
            // failed :(
            if(teleportAndUnloadWorld(world))
                FileIO.deleteRecursively(world.getWorldFolder());

            e.printStackTrace();
            return null;
        }

        return world;
    }

    /**
     * Copies each persistent hologram that passes the predicate into the new world at the location
     * the function gives. Each copy gets the same skin and controller type and the controller
     * state.
     */
    private void copyHolograms(final de.ralvoria.bedwars.game.arena.Arena arena, final World prevWorld, final World newWorld, final Predicate<HologramEntity> predicate, final Function<HologramEntity, Location> targetLocationFinder) {
        for(final HologramEntity hologram : WorldSpecialBlockStorage.forWorld(prevWorld).getHolograms()) {
            if(!hologram.isPersistent() || !predicate.test(hologram))
                continue;

            // spawn a copy of the hologram in the new world
            final Location targetLoc = targetLocationFinder.apply(hologram);
            final WorldSpecialBlockStorage newStorage = WorldSpecialBlockStorage.forWorld(newWorld);

            targetLoc.setWorld(newWorld);

            final HologramEntity holo = newStorage.spawnHologram(hologram.getSkinType(), targetLoc);
            final JsonObject json = new JsonObject();

            // Copies are marked non-persistent.
            holo.setPersistent(false);
            holo.setControllerType(hologram.getControllerType());
            ((HologramSkinBase) holo.getSkin()).copyFrom((HologramSkinBase) hologram.getSkin());

            // Controller state is moved by serializing to JSON and reading it back. A failure is
            // logged, and the copy is still kept.
            try {
                hologram.getController().serialize(json);
                holo.getController().deserialize(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unloads only when no managed arena still uses the world. The caller must remove the arena
     * from BedwarsGlobals.arenas first, or this returns without unloading.
     */
    public void releaseCloneWorld(final de.ralvoria.bedwars.game.arena.Arena arena) {
        final World world = arena.getWorld();

        if(world == null)
            return;

        // only if it's not used by any other arena
        if(BedwarsGlobals.arenas.stream().anyMatch(other -> world.equals(other.getWorld())))
            return;

        // The marker check in unloadCloneWorld still applies.
        this.unloadCloneWorld(world);
    }

    /**
     * Does nothing unless the object is still the loaded world of that name and is a clone world.
     * For a normal world that means the marker and the region folder; for a slime world, the hook
     * must know its file. It stops if unloading fails. Otherwise it removes the world from the
     * regen pools, deletes its folder or slime file, and deletes its block-storage files.
     */
    private void unloadCloneWorld(World world) {
        if(world == null)
            return;

        // is it still around?
        if(Bukkit.getWorld(world.getName()) != world)
            return;

        // is it a slime world?
        final boolean isSlimeWorld = BedwarsGlobals.hookManager.isHooked(HookType.SlimeWorldManager)
                && BedwarsGlobals.hookManager.getHook(SlimeWorldLoader.class).isSlimeWorld(world);

        // only worlds that carry the marker file get deleted
        final File slimeConfigFile;

        // A normal world needs both the marker file and the region folder before it may be
        // deleted.
        if(!isSlimeWorld) {
            final File worldFile = world.getWorldFolder();

            slimeConfigFile = null;

            if(!new File(worldFile, MARKER_FILE_NAME).exists() || !new File(worldFile, "region").exists())
                return;
        }else{
            // For a slime world, the hook's file is what gets deleted. No file means nothing to
            // delete, so the world is left alone.
            slimeConfigFile = BedwarsGlobals.hookManager.getHook(SlimeWorldLoader.class).getWorldFile(world);

            if(slimeConfigFile == null)
                return;
        }

        // block storage of the world
        final ArenaDataStorage2 arenaDataStore = WorldSpecialBlockStorage.forWorld(world).getFileStorage();

        // yeeet players
        if(!teleportAndUnloadWorld(world))
            return;

        // remove from regen pool
        this.regenPools.computeIfPresent(world.getEnvironment(), (env, pool) -> {
            // This removes the same entries as in regenerateRegionArena, and a pool is dropped
            // once it is empty.
            if(pool.plots.removeIf(slot -> slot.world == world))
                return pool.plots.isEmpty() ? null : pool;

            return pool;
        });

        // kill the world
        if(!isSlimeWorld) {
            // Runs only after a successful unload, so the folder is no longer in use by the
            // server.
            FileIO.deleteRecursively(world.getWorldFolder());
        }else{
            slimeConfigFile.delete();
        }

        // remove block storage files
        arenaDataStore.deleteFiles();
    }

    // ================
    // Helper Methods
    // ================
    private static boolean teleportAndUnloadWorld(final World world) {
        // Players are moved to the main world's spawn point so the world can unload. Unloading
        // with save set to false writes nothing, and the boolean result reports whether Bukkit
        // unloaded the world.
        for(final Player player : world.getPlayers())
            player.teleport(ParseUtil.getMainWorld().getSpawnLocation());

        return Bukkit.unloadWorld(world, false);
    }

    // ================
    // Helper Classes
    // ================
    static class CloningQueueEntry extends QueuedCloningArena {

        /**
         * The internal arena, taken from the API arena's native object.
         */
        final de.ralvoria.bedwars.game.arena.Arena arena;
        /**
         * Takes the internal arena. It is what the clone code calls.
         */
        final Consumer<Optional<de.ralvoria.bedwars.game.arena.Arena>> callback;

        public CloningQueueEntry(final QueuedCloningArena entry) {
            super(entry.getArena(), entry.getApplyingPlayersPerTeam(), entry.isIgnoringLimits(), entry.getCallback());

            this.arena = (de.ralvoria.bedwars.game.arena.Arena) entry.getArena().getNative();
            // A null user callback makes this a no-op. Otherwise the result runs on the main
            // thread as an API arena, and any throwable from the user's code is only logged, so it
            // never reaches the clone code.
            this.callback = newArena -> {
                if(entry.getCallback() == null)
                    return;

                MainThread.runSync(() -> {
                    try{
                        if(newArena.isPresent())
                            entry.getCallback().accept(Optional.of(newArena.get().getApiArena()));
                        else
                            entry.getCallback().accept(Optional.empty());
                    }catch(Throwable t) {
                        t.printStackTrace();
                    }
                });
            };
        }

        /**
         * Used for auto-clone requests. It has no callback and does not ignore limits.
         */
        public CloningQueueEntry(final de.ralvoria.bedwars.game.arena.Arena arena, final @Nullable Integer playersPerTeam) {
            this(new QueuedCloningArena(arena.getApiArena(), playersPerTeam, false, null));
        }
    }

    static class EnvironmentPool {

        /**
         * Slots in the order their worlds were created. Allocation tries them in that order.
         */
        List<WorldRegionSlot> plots = new ArrayList<>(1);

        /**
         * Created only through computeIfAbsent in regenerateRegionArena.
         */
        private EnvironmentPool() {}

        /**
         * Returns the first slot placement that fits. It stops early with null when an unused slot
         * in a loaded world still cannot take the arena. If no slot fits, a probe slot with no
         * world first checks that the arena fits an empty world at all. Only then does it ask the
         * factory for a new world, add it, and place the arena there.
         */
        @Nullable
        ArenaPlacement allocateInPool(final de.ralvoria.bedwars.game.arena.Arena arena, final Supplier<WorldRegionSlot> slotFactory) {
            ArenaPlacement placement = null;

            for(final WorldRegionSlot slot : this.plots) {
                // A slot that fails here may already have moved its cursor to a new row.
                if((placement = slot.allocateRegion(arena)) != null)
                    return placement;

                // the slot has nothing allocated yet and still couldn't take the arena
                if(slot.isFull() && slot.isWorldAvailable())
                    return null;
            }

            // create new slot? test if it would even be possible
            // if it returns null here, then the arena is just too big
            if(new WorldRegionSlot(null).allocateRegion(arena) == null)
                return null;

            // alright create that world
            final WorldRegionSlot slot = slotFactory.get();

            // The factory returned null because world creation failed.
            if(slot == null)
                return null;

            this.plots.add(slot);
            // A fresh slot starts at the corner, so this matches the probe's result.
            return slot.allocateRegion(arena);
        }
    }

    /**
     * Hands out space in one world row by row. Placements go along X from -MAX_COORD. When a row
     * runs out, the cursor moves down Z by the deepest placement in that row.
     */
    static class WorldRegionSlot {

        /**
         * Null only for the size probe in allocateInPool.
         */
        final World world;
        /**
         * Where the next placement's minimum corner goes.
         */
        int cursorX, cursorZ;
        /**
         * The largest padded Z size placed in the current row.
         */
        int rowSizeZ;

        WorldRegionSlot(final World world) {
            this.world = world;
            // Allocation begins at the corner (-131000, -131000).
            this.cursorX = this.cursorZ = -MAX_COORD;
        }

        /**
         * True only while the cursor has not moved from its starting corner.
         */
        boolean isFull() {
            return this.cursorX == -MAX_COORD && this.cursorZ == -MAX_COORD;
        }

        /**
         * A slot with no world counts as available, so the probe can run.
         */
        boolean isWorldAvailable() {
            return this.world == null || Bukkit.getWorlds().contains(this.world);
        }

        @Nullable
        ArenaPlacement allocateRegion(final de.ralvoria.bedwars.game.arena.Arena arena) {
            // Slots whose world has been unloaded take nothing more.
            if(!this.isWorldAvailable())
                return null;

            // compute needed space. each axis is padded by the view-distance in blocks
            final int pad = Bukkit.getViewDistance() * 16;
            // Sizes are taken from the corner difference, so pos1 must not be greater than pos2 on
            // X or Z. Example: view distance 10 gives a pad of 160, so an arena from X=0 to X=100
            // needs sizeX=260.
            final int arenaSizeX = arena.getPos2().getBlockX() - arena.getPos1().getBlockX();
            final int arenaSizeZ = arena.getPos2().getBlockZ() - arena.getPos1().getBlockZ();
            final int sizeX = arenaSizeX + pad;
            final int sizeZ = arenaSizeZ + pad;

            // not something that can fit into any world?
            if(sizeX > MAX_COORD * 2 || sizeZ > MAX_COORD * 2)
                return null;

            // overflow to next row
            if(this.cursorX + sizeX > MAX_COORD) {
                // Example: cursorX=130900 plus sizeX=260 is greater than 131000, so X goes back to
                // -131000 and Z moves down by the row depth.
                this.cursorX = -MAX_COORD;
                this.cursorZ += this.rowSizeZ;
                this.rowSizeZ = 0;
            }

            // still out of bounds?
            if(this.cursorZ + sizeZ > MAX_COORD)
                return null;

            // The finally block moves the cursor only after the placement is built. Earlier null
            // returns leave the cursor where it was, apart from a row wrap.
            try {
                // we're good, give back the placement
                return new ArenaPlacement(
                        this.world,
                        this.cursorX,
                        this.cursorZ,
                        this.cursorX + arenaSizeX,
                        this.cursorZ + arenaSizeZ,
                        this.cursorX - arena.getPos1().getBlockX(),
                        this.cursorZ - arena.getPos1().getBlockZ()
                );
            } finally {
                // advance cursor
                this.cursorX += sizeX;
                // The next row starts below the deepest arena in this one.
                this.rowSizeZ = Math.max(this.rowSizeZ, sizeZ);
            }
        }
    }

    /**
     * Where a clone lands: its new X/Z bounds in the target world, and the offset to add to base
     * coordinates. For example, base pos1 X plus offsetX equals minX.
     */
    static class ArenaPlacement {

        final World world;
        /**
         * The clone's new corners, without the padding.
         */
        final int minX, minZ, maxX, maxZ;
        /**
         * Added to every X/Z location copied from the base.
         */
        final int offsetX, offsetZ;

        public ArenaPlacement(final World world, final int minX, final int minZ, final int maxX, final int maxZ, final int offsetX, final int offsetZ) {
            this.world = world;
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
            this.offsetX = offsetX;
            this.offsetZ = offsetZ;
        }
    }
}
