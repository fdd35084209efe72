/*
 * Instances are created on first use by get, which loads the chosen persistence once and caches
 * the instance in Registries.worlds by world name. unload saves the instance and then either
 * rebinds it to a reloaded world or drops it. Block and hologram changes go to per-chunk ChunkData
 * entries, which are created on demand and removed again once empty. Every successful change calls
 * scheduleSave, which batches saves into one delayed asynchronous write. addHologram only queues
 * holograms until configs are loaded, so loadPendingHolograms has to be called afterwards to place
 * them into chunks.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.event.SpecialBlockAddEvent;
import de.ralvoria.bedwars.api.world.WorldStorage;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.SpecialBlock;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.api.world.hologram.HologramSkinType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Helper;
import de.ralvoria.bedwars.tools.Validate;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Per-world storage of special blocks and holograms, grouped by chunk under the key
 * BitPacking.pack(chunkX, chunkZ). Holograms added before configs load wait in
 * pendingHolograms, and they still count in getHolograms and getHologramsAmount.
 */
public class WorldUtil implements WorldStorage {

    /**
     * Serialises creation in get and removal in unload, so one world name never gets two instances
     * registered.
     */
    private static final Object LOCK = new Object();

    /**
     * Not final, because unload replaces it when a world of the same name has been reloaded as a
     * new object.
     */
    @Setter
    private World world;
    @Getter
    private final Persistence storage;
    private final Map<Long, ChunkData> chunks = new ConcurrentHashMap<>();
    private final Queue<HologramImpl> pendingHolograms = new ArrayDeque<>();
    /**
     * Non-null while a delayed save is waiting; the task clears it itself after saving.
     */
    private BukkitTask saveTask;

    /**
     * With memoryOnly set, NoPersistence is chosen and the file is not used. get passes true for
     * worlds the cloning manager auto-clones.
     */
    public WorldUtil(World world, @Nullable File file, boolean memoryOnly) {
        this.world = world;

        if (memoryOnly)
            this.storage = new NoPersistence();
        else
            this.storage = new ArenaPersistence(this, file);
    }

    @Override
    public World asBukkit() {
        return world;
    }

    @Nullable
    public SpecialBlockImpl getSpecialBlock(int x, int y, int z) {
        // The arithmetic shift floors to the chunk coordinate: x=17 gives 1 and x=-1 gives -1.
        // Passing false means a lookup never creates an empty chunk entry.
        final ChunkData chunk = getChunk(x >> 4, z >> 4, false);

        return chunk != null ? chunk.getBlock(x, y, z) : null;
    }

    @Override
    public Collection<SpecialBlock> getBlocks() {
        // getBlocksAmount only sizes the list. The result is a fresh list that does not follow
        // later changes.
        final List<SpecialBlock> blocks = new ArrayList<>(getBlocksAmount());

        for (final ChunkData chunk : chunks.values()) {
            blocks.addAll(chunk.getBlocks());
        }

        return blocks;
    }

    @Override
    public int getBlocksAmount() {
        int amount = 0;

        for (final ChunkData chunk : chunks.values()) {
            amount += chunk.getBlocksAmount();
        }

        return amount;
    }

    @Nullable
    public SpecialBlockImpl placeBlock(BlockType type, int x, int y, int z) {
        // The cast to short keeps the low 16 bits of y, so y=40000 would become -25536.
        return this.addSpecialBlock(SpecialBlockImpl.create(type, this, x, (short) y, z));
    }

    @Nullable
    public SpecialBlockImpl addSpecialBlock(final SpecialBlockImpl block) {
        // The add event fires before any chunk is looked up, so a listener can cancel it. In that
        // case null is returned with nothing stored or saved.
        final SpecialBlockAddEvent event = new SpecialBlockAddEvent(block);
        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled())
            return null;

        // null is also returned when the position is already taken, and then no save is scheduled.
        final SpecialBlockImpl addedBlock = getChunk(block.getX() >> 4, block.getZ() >> 4, true)
                .addBlock(block) ? block: null;

        if (addedBlock != null)
            scheduleSave();

        return addedBlock;
    }

    public boolean removeSpecialBlock(SpecialBlockImpl block) {
        final ChunkData chunk = getChunk(block.getX() >> 4, block.getZ() >> 4, false);

        if (chunk == null)
            return false;

        final boolean removed = chunk.removeBlock(block);

        if (removed) {
            scheduleSave();

            // An emptied chunk entry is dropped, so chunks holds only chunks with content.
            if (chunk.isEmpty())
                chunks.remove(BitPacking.pack(block.getX() >> 4, block.getZ() >> 4));
        }

        return removed;
    }

    @Override
    public Collection<HologramEntity> getHolograms() {
        final List<HologramEntity> holograms = new ArrayList<>(getHologramsAmount());

        // Queued holograms come first, followed by those stored in chunks, in map order.
        holograms.addAll(pendingHolograms);

        for (final ChunkData chunk : chunks.values()) {
            holograms.addAll(chunk.getHolograms());
        }

        return holograms;
    }

    @Override
    public int getHologramsAmount() {
        int amount = pendingHolograms.size();

        for (final ChunkData chunk : chunks.values()) {
            amount += chunk.getHologramsAmount();
        }

        return amount;
    }

    @Override
    public HologramEntity[] getHolograms(HologramSkinType skin) {
        Validate.notNull(skin, "skin");

        return getHolograms().stream()
                .filter(it -> it.getSkinType() == skin)
                .toArray(HologramEntity[]::new);
    }

    @Override
    public HologramEntity[] getHolograms(HologramControllerType controllerType) {
        Validate.notNull(controllerType, "controllerType");

        return getHolograms().stream()
                .filter(it -> it.getControllerType() == controllerType)
                .toArray(HologramEntity[]::new);
    }

    @Override
    public Collection<HologramEntity> getNearbyHolograms(final Location location, final double radius) {
        Validate.notNull(location, "location");

        // Only chunks within the radius, rounded up to whole chunks, are scanned. Each hologram
        // found is then checked by exact squared distance. Example: radius 20 gives ceil(1.25)=2,
        // a 5x5 chunk area around the location's chunk. Queued holograms are not searched.
        final int radiusChunks = (int) Math.ceil(radius / 16.);

        List<HologramEntity> collectedHolograms = null;

        for (int x = -radiusChunks; x <= radiusChunks; x++) {
            for (int z = -radiusChunks; z <= radiusChunks; z++) {
                final ChunkData chunk = getChunk((location.getBlockX() >> 4) + x, (location.getBlockZ() >> 4) + z, false);

                if (chunk == null)
                    continue;

                final Collection<HologramImpl> holograms = chunk.getHolograms();

                if (holograms.isEmpty())
                    continue;

                if (collectedHolograms == null)
                    collectedHolograms = new ArrayList<>();

                final Collection<HologramEntity> finalHolograms = collectedHolograms;

                holograms.stream().filter(h -> h.getLocation().distanceSquared(location) <= radius * radius)
                        .forEach(finalHolograms::add);
            }
        }

        // Callers get a read-only list, or the shared empty list when nothing matched.
        return collectedHolograms != null ? Collections.unmodifiableList(collectedHolograms) : Collections.emptyList();
    }

    @Override
    public HologramEntity spawnHologram(HologramSkinType skin, Location location) {
        Validate.notNull(skin, "skin");
        Validate.notNull(location, "location");
        // Worlds are compared by name, so a Location that refers to an older instance of the same
        // world passes. setWorld below then changes the caller's Location object.
        Validate.isTrue(location.getWorld().getName().equals(world.getName()), "Trying to spawn it in a different world");

        // make sure the location uses this storage's world instance
        location.setWorld(world);

        return HologramFactory.spawn(EntityKind.fromHologramSkinType(skin), location);
    }

    @Override
    public HologramEntity spawnHologram(HologramControllerType controllerType, Location location) {
        Validate.notNull(controllerType, "controller");
        Validate.notNull(location, "location");
        Validate.isTrue(location.getWorld().getName().equals(world.getName()), "Trying to spawn it in a different world");

        // make sure the location uses this storage's world instance
        location.setWorld(world);

        return HologramFactory.spawnFromController(HologramFactory.createController(controllerType), location);
    }

    /**
     * When configs are not loaded, the hologram is queued whatever loaded says, and it still gets
     * its viewer and a save. When configs are loaded, it is placed into its chunk after
     * applyProperties. With loaded=true it returns there without a viewer or save;
     * loadPendingHolograms uses this for queued holograms, which got their viewer when first
     * queued.
     */
    public void addHologram(final HologramImpl hologram, boolean loaded) {
        if (!ConfigManager2.isConfigsLoaded())
            pendingHolograms.add(hologram);
        else {
            hologram.getController().applyProperties();

            getChunk(hologram.getLocation().getBlockX() >> 4, hologram.getLocation().getBlockZ() >> 4, true)
                    .addHologram(hologram);

            if (loaded)
                return;
        }

        hologram.setViewer(new HologramWorld() {
            @Override
            public void onInteract(Player player) {
                Scheduler.runOnMainThread(() -> hologram.getController().handleInteract(player));
            }

            @Override
            public void onAttack(Player player, float knockback) {
                // An admin who is neither playing nor spectating knocks a PlayerVisible entity
                // back instead of interacting. Such a player never triggers handleInteract from an
                // attack.
                if (!ServiceRegistry.arenaManager.isPlaying(player) && !SpectatorManager.isSpectating(player) && Permissions.ADMIN.has(player)) {
                    if (hologram.getSkin() instanceof PlayerVisible)
                        ((PlayerVisible) hologram.getSkin()).attack(knockback);

                    return;
                }

                // For everyone else, an attack opens the interaction only when
                // dealer_left_click_openshop is set or the player is a Bedrock player.
                if (Config2.dealer_left_click_openshop || Helper.get().isBedrockPlayer(player))
                    Scheduler.runOnMainThread(() -> hologram.getController().handleInteract(player));
            }

            @Override
            public void onRemove() {
                hologram.remove();
            }
        });

        scheduleSave();
    }

    public boolean removeHologram(HologramImpl hologram) {
        // A hologram that is still queued is only taken out of the queue, with no save scheduled.
        if (pendingHolograms.remove(hologram))
            return true;

        // The chunk is derived from the hologram's current location. The hologram is therefore
        // found only when the chunk it is stored in matches that location.
        final int chunkX = hologram.getLocation().getBlockX() >> 4;
        final int chunkZ = hologram.getLocation().getBlockZ() >> 4;
        final ChunkData chunk = getChunk(chunkX, chunkZ, false);

        if (chunk == null || !chunk.removeHologram(hologram))
            return false;

        scheduleSave();

        if (chunk.isEmpty())
            chunks.remove(BitPacking.pack(chunkX, chunkZ));

        return true;
    }

    /**
     * Removal from the previous chunk must succeed, or a SecurityException is thrown before
     * anything changes. The hologram is added to the new chunk before the old entry is dropped.
     * When both coordinates name the same chunk, it is re-added to the same entry, which is
     * therefore not emptied.
     */
    public void moveHologram(HologramImpl hologram, int prevChunkX, int prevChunkZ, int newChunkX, int newChunkZ) {
        final ChunkData prevChunk = getChunk(prevChunkX, prevChunkZ, false);
        final ChunkData newChunk = getChunk(newChunkX, newChunkZ, true);

        if (!prevChunk.removeHologram(hologram))
            throw new SecurityException("Hologram somehow left chunk...");

        newChunk.addHologram(hologram);
        scheduleSave();

        if (prevChunk.isEmpty())
            chunks.remove(BitPacking.pack(prevChunkX, prevChunkZ));

    }

    @Nullable
    private ChunkData getChunk(int chunkX, int chunkZ, boolean createIfMissing) {
        final long key = BitPacking.pack(chunkX, chunkZ);

        ChunkData chunk = chunks.get(key);

        if (chunk == null && createIfMissing)
            chunks.put(key, chunk = new ChunkData());

        return chunk;
    }

    public void loadPendingHolograms() {
        // Without this check, addHologram would put each polled hologram straight back into the
        // queue, and the loop would not end.
        if (!ConfigManager2.isConfigsLoaded())
            throw new IllegalStateException("Configs load state is false");

        HologramImpl hologram = null;

        while ((hologram = pendingHolograms.poll()) != null) {
            addHologram(hologram, true);
        }
    }

    // saves the storage asynchronously 100 ticks later, unless a save is already scheduled
    private void scheduleSave() {
        // Changes made while a save is pending ride on that save. A burst of changes within 100
        // ticks (5 seconds at 20 ticks per second) therefore leads to one write. When the plugin
        // state is not taskable, nothing is scheduled.
        if (saveTask != null || !MBedwars.getState().isTaskable())
            return;

        saveTask = Bukkit.getScheduler().runTaskLaterAsynchronously(MBedwars.instance, () -> {
            getStorage().saveNow();
            saveTask = null;
        }, 100L);
    }

    @Nullable
    public static WorldUtil get(final World world) {
        final String worldName = world.getName();
        // The lookup is double-checked. The common cached case is answered without the lock, and
        // the lookup is repeated under LOCK before anything is created. The name is then resolved
        // again through Bukkit, and null is returned when no world of that name is loaded.
        final WorldUtil cachedWorldUtil = Registries.worlds.find(worldName).orElse(null);

        if (cachedWorldUtil != null)
            return cachedWorldUtil;

        synchronized (LOCK) {
            final WorldUtil lockedWorldUtil = Registries.worlds.find(worldName).orElse(null);

            if (lockedWorldUtil != null)
                return lockedWorldUtil;

            final World bukkitWorld = Bukkit.getWorld(worldName);

            if (bukkitWorld == null)
                return null;

            boolean isMemoryOnly = ServiceRegistry.cloningManager.isAutoCloneWorld(worldName);
            WorldUtil worldUtil = new WorldUtil(bukkitWorld, new File(DataFiles.worldStorageDir, worldName), isMemoryOnly);

            // The storage is loaded before the instance is registered, so a lookup never returns
            // an instance whose data has not been loaded.
            worldUtil.getStorage().load();
            Registries.worlds.store(worldName, worldUtil);

            return worldUtil;
        }
    }

    public static void unload(final World world) {
        synchronized (LOCK) {
            final WorldUtil worldUtil = Registries.worlds.find(world.getName()).orElse(null);

            if (worldUtil == null)
                return;

            worldUtil.getStorage().saveNow();

            final World bukkitWorld = Bukkit.getWorld(world.getName());

            // if the world was reloaded, then change world to the new instance
            if (bukkitWorld != null && bukkitWorld != world) {
                worldUtil.setWorld(bukkitWorld);
                return;
            }

            // mark every hologram as removed
            worldUtil.getHolograms().forEach(it -> ((HologramImpl)it).setRemoved(true));

            // Removing the entry means a later get for this name builds and loads a new instance.
            Registries.worlds.removeKey(world.getName());
        }
    }

    /**
     * These interface methods delegate to placeBlock and getSpecialBlock, so they fire the add
     * event and schedule saves the same way.
     */
    @Override
    @Nullable
    public SpecialBlock addBlock(BlockType type, int x, int y, int z) {
        return this.placeBlock(type, x, y, z);
    }

    @Override
    @Nullable
    public SpecialBlock getBlock(int x, int y, int z) {
        return this.getSpecialBlock(x, y, z);
    }
}
