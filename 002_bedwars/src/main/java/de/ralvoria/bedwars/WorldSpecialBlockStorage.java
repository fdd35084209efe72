/*
 * Tracks the special blocks and holograms of one world, split into ChunkStorage buckets keyed by
 * packed chunk coordinates so that lookups and radius searches touch only the chunks involved.
 * forWorld creates one instance per world name on demand, loads it from a file in the worlds
 * folder and caches it in Registries.worldStorages. unloadWorld saves it and drops it again.
 * Successful changes schedule one delayed asynchronous save through ArenaDataStorage2. Holograms
 * added before configs are loaded wait in a queue until loadPendingHolograms moves them into
 * chunks. A chunk left empty by a removal is deleted from the map.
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
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class WorldSpecialBlockStorage implements WorldStorage {

    /**
     * Static, so one lock is shared by all worlds. It serialises creation in forWorld with
     * unloadWorld, so two threads cannot register two storages for the same name.
     */
    private static final Object lock = new Object();

    /**
     * Not final, because unloadWorld can rebind the storage to a newly loaded world of the same
     * name.
     */
    private World world;
    private final ArenaDataStorage2 fileStorage;
    /**
     * Keys are BitPacking.pack(chunkX, chunkZ), where chunk coordinates are block coordinates
     * shifted right by 4, giving 16 blocks per chunk.
     */
    private final Map<Long, ChunkStorage> chunks = new ConcurrentHashMap<>();
    /**
     * Holds holograms added before configs were loaded. They are counted and listed with the chunk
     * holograms but belong to no chunk yet.
     */
    private final Queue<HologramHolder> pendingHolograms = new ArrayDeque<>();
    /**
     * Non-null while a save is pending. scheduleSave uses it to merge several changes into a
     * single save.
     */
    private BukkitTask saveTask;

    public WorldSpecialBlockStorage(World world, File saveFile){
        this.world = world;
        this.fileStorage = new ArenaDataStorage2(this, saveFile);
    }

    @Override
    public World asBukkit(){
        return this.world;
    }

    @Nullable
    public SpecialBlockImpl findBlock(int x, int y, int z){
        // The arithmetic shift floors, so x=-1 falls in chunk -1 and x=17 in chunk 1. With
        // create=false, a missing chunk yields null and nothing is allocated.
        final ChunkStorage storage = getChunk(x >> 4, z >> 4, false);
        return storage != null ? storage.getBlock(x, y, z) : null;
    }

    @Override
    public Collection<SpecialBlock> getBlocks(){
        // Builds a new list on each call. Pre-sizing it with getBlocksAmount walks the chunks one
        // extra time.
        final List<SpecialBlock> list = new ArrayList<>(getBlocksAmount());

        for(ChunkStorage chunk : chunks.values())
            list.addAll(chunk.getBlocks());

        return list;
    }

    @Override
    public int getBlocksAmount(){
        int count = 0;

        for(ChunkStorage chunk : chunks.values())
            count += chunk.getBlocksAmount();

        return count;
    }

    @Nullable
    public SpecialBlockImpl placeBlock(BlockType type, int x, int y, int z){
        // y is narrowed to short before the block is created, then the block goes through the same
        // event and insertion path as registerBlock.
        return registerBlock(SpecialBlockImpl.create(type, WorldUtil.get(this.world), x, (short) y, z));
    }

    @Nullable
    public SpecialBlockImpl registerBlock(SpecialBlockImpl b){
        // SpecialBlockAddEvent is fired first, and a cancelled event stores nothing and returns
        // null. null is also returned when another block already occupies the position.
        final SpecialBlockAddEvent event = new SpecialBlockAddEvent(b);

        Bukkit.getPluginManager().callEvent(event);

        if(event.isCancelled())
            return null;

        final SpecialBlockImpl result = getChunk(b.getX() >> 4, b.getZ() >> 4, true).putBlock(b) ? b : null;

        if(result != null)
            scheduleSave();

        return result;
    }

    public boolean removeBlock(SpecialBlockImpl b){
        final ChunkStorage chunk = getChunk(b.getX() >> 4, b.getZ() >> 4, false);

        if(chunk == null)
            return false;

        // Removal is by identity, so a different block object at the same coordinates is not
        // removed.
        final boolean removed = chunk.removeBlock(b);

        if(removed){
            scheduleSave();

            // clear up
            if(chunk.isEmpty())
                chunks.remove(BitPacking.pack(b.getX() >> 4, b.getZ() >> 4));
        }

        return removed;
    }

    @Override
    public Collection<HologramEntity> getHolograms(){
        final List<HologramEntity> list = new ArrayList<>(getHologramsAmount());

        // Pending holograms are listed first, followed by the holograms held in chunks.
        list.addAll(pendingHolograms);

        for(ChunkStorage chunk : chunks.values())
            list.addAll(chunk.getHolograms());

        return list;
    }

    @Override
    public int getHologramsAmount(){
        return pendingHolograms.size() + chunks.values().stream().mapToInt(chunk -> chunk.getHologramsAmount()).sum();
    }

    @Override
    public HologramEntity[] getHolograms(HologramSkinType skin){
        Validate.notNull(skin, "skin");

        // Each call rebuilds the full hologram list and filters it, so the cost grows with the
        // total number of holograms.
        return getHolograms().stream()
                .filter(holo -> holo.getSkinType() == skin)
                .toArray(HologramEntity[]::new);
    }

    @Override
    public HologramEntity[] getHolograms(HologramControllerType controllerType){
        Validate.notNull(controllerType, "controllerType");

        return getHolograms().stream()
                .filter(holo -> holo.getControllerType() == controllerType)
                .toArray(HologramEntity[]::new);
    }

    @Override
    public Collection<HologramEntity> getNearbyHolograms(Location loc, double radius){
        Validate.notNull(loc, "location");

        // The radius is rounded up to whole chunks; only holograms held by a chunk are searched.
        final int radiusChunks = (int) Math.ceil(radius / 16.);
        final List<HologramEntity> list = new ArrayList<>();

        // Example: radius 20 gives ceil(1.25) = 2, so the 5 by 5 chunks around the centre chunk
        // are scanned. The exact check below then keeps only holograms within 20 blocks. Comparing
        // squared distances avoids taking a square root.
        for(int x = -radiusChunks; x <= radiusChunks; x++){
            for(int z = -radiusChunks; z <= radiusChunks; z++){
                final ChunkStorage chunk = getChunk((loc.getBlockX() >> 4) + x, (loc.getBlockZ() >> 4) + z, false);

                if(chunk == null)
                    continue;

                for(HologramHolder holo : chunk.getHolograms()){
                    if(holo.getLocation().distanceSquared(loc) <= radius * radius)
                        list.add(holo);
                }
            }
        }

        return list;
    }

    @Override
    public HologramEntity spawnHologram(HologramSkinType skin, Location loc){
        Validate.notNull(skin, "skin");
        Validate.notNull(loc, "location");
        // Worlds are matched by name. The caller's Location then has its world set to this
        // storage's own World object, so the location passed in is changed.
        Validate.isTrue(loc.getWorld().getName().equals(this.world.getName()), "Trying to spawn it in a different world");

        loc.setWorld(this.world);

        return HologramControllerFactory.spawn(SkinVariant.ofSkinType(skin), loc);
    }

    @Override
    public HologramEntity spawnHologram(HologramControllerType controllerType, Location loc){
        Validate.notNull(controllerType, "controller");
        Validate.notNull(loc, "location");
        Validate.isTrue(loc.getWorld().getName().equals(this.world.getName()), "Trying to spawn it in a different world");

        loc.setWorld(this.world);

        return HologramControllerFactory.spawnForController(HologramControllerFactory.createController(controllerType), loc);
    }

    /**
     * Before configs load, the hologram is only queued, but it still gets its listener and a
     * scheduled save. After they load, properties are applied and the hologram is put into the
     * chunk under its location. loadPendingHolograms passes skipCreationListening=true so that the
     * listener attached at queue time is not added twice.
     */
    public void addHologram(HologramHolder holo, boolean skipCreationListening){
        if(!ConfigManager2.isConfigsLoaded())
            pendingHolograms.add(holo);
        else {
            holo.getControllerImpl().applyProperties();

            getChunk(holo.getLocation().getBlockX() >> 4, holo.getLocation().getBlockZ() >> 4, true)
                    .addHologram(holo);

            if(skipCreationListening)
                return;
        }

        holo.getListeners().add(new NoOpHologramListener(){

            @Override
            public void onInteract(Player p){
                // Interaction handling is wrapped in MainThread.runSync before it reaches the
                // controller.
                MainThread.runSync(() -> holo.getControllerImpl().handleInteract(p));
            }

            // Only two cases act. An admin outside any arena who is not spectating damages the
            // handle if it is an EquipmentSupplier. Otherwise a Bedrock player's attack is treated
            // as an interaction. All other attacks are ignored.
            @Override
            public void onAttack(Player p, float damage){
                // admins outside of arenas and spectating may attack the hologram
                if(BedwarsGlobals.getArenaOfPlayer(p) == null &&
                        !SpectatorManager.isSpectating(p) &&
                        Permissions.ADMIN.has(p)){

                    if(holo.getHandle() instanceof EquipmentSupplier)
                        ((EquipmentSupplier) holo.getHandle()).attack(damage);
                }
                else if(Helper.get().isBedrockPlayer(p))
                    MainThread.runSync(() -> holo.getControllerImpl().handleInteract(p));
            }

            @Override
            public void tick(){
                holo.remove();
            }
        });

        // The skipCreationListening path returns early and skips this line, so holograms moved out
        // of the queue by loadPendingHolograms schedule no save here.
        scheduleSave();
    }

    public boolean removeHologram(HologramHolder holo){
        // A pending hologram is not in any chunk, so the queue is checked first.
        if(this.pendingHolograms.remove(holo))
            return true;

        // The chunk is derived from the hologram's current location, so the stored chunk must
        // match that location. moveHologram keeps the two in step.
        final int chunkX = holo.getLocation().getBlockX() >> 4;
        final int chunkZ = holo.getLocation().getBlockZ() >> 4;
        final ChunkStorage chunk = getChunk(chunkX, chunkZ, false);

        if(chunk != null){
            if(chunk.removeHologram(holo)){
                scheduleSave();

                // clear up
                if(chunk.isEmpty())
                    chunks.remove(BitPacking.pack(chunkX, chunkZ));

                return true;
            }
        }

        return false;
    }

    /**
     * The four arguments are chunk coordinates, not block coordinates. The source chunk must exist
     * and hold the hologram, otherwise a SecurityException is thrown. The target chunk is created
     * if it is missing.
     */
    public void moveHologram(HologramHolder holo, int fromX, int fromZ, int toX, int toZ){
        final ChunkStorage chunk = getChunk(fromX, fromZ, false);
        final ChunkStorage otherChunk = getChunk(toX, toZ, true);

        if(chunk.removeHologram(holo)){
            otherChunk.addHologram(holo);
            scheduleSave();

            // clear up
            if(chunk.isEmpty())
                chunks.remove(BitPacking.pack(fromX, fromZ));
        }
        else throw new SecurityException("Hologram somehow left chunk...");
    }

    @Nullable
    private ChunkStorage getChunk(int x, int z, boolean create){
        // With create=true, a missing chunk is created and stored under the key, and the new chunk
        // is returned.
        final long key = BitPacking.pack(x, z);
        ChunkStorage chunk = chunks.get(key);

        if(chunk == null && create)
            chunks.put(key, chunk = new ChunkStorage());

        return chunk;
    }

    /**
     * Throws unless configs are loaded, which guarantees that addHologram places each hologram
     * into a chunk instead of queueing it again. poll empties the queue, so each pending hologram
     * is moved exactly once.
     */
    public void loadPendingHolograms(){
        if(!ConfigManager2.isConfigsLoaded())
            throw new IllegalStateException("Configs load state is false");

        HologramHolder holo = null;

        while((holo = pendingHolograms.poll()) != null)
            addHologram(holo, true);
    }

    private void scheduleSave(){
        // Only one task exists at a time. Changes made within its 100-tick delay (five seconds at
        // the usual 20 ticks per second) are covered by that same save. The field is cleared after
        // saving so the next change schedules a new task. Nothing is scheduled while the plugin
        // state is not taskable.
        if(this.saveTask == null && MBedwars.getState().isTaskable()){
            this.saveTask = Bukkit.getScheduler().runTaskLaterAsynchronously(MBedwars.instance, () -> {
                getFileStorage().saveNow();
                this.saveTask = null;
            }, 100L);
        }
    }

    @Nullable
    public static WorldSpecialBlockStorage forWorld(World world){
        final String worldName = world.getName();
        WorldSpecialBlockStorage storage = Registries.worldStorages.find(worldName).orElse(null);

        if(storage == null){
            synchronized(lock){
                world = Bukkit.getWorld(worldName);

                if(world == null)
                    return null;

                storage = Registries.worldStorages.find(worldName).orElse(null);

                if(storage != null)
                    return storage;

                storage = new WorldSpecialBlockStorage(world, new File(BedwarsGlobals.worldsFolder, worldName));

                try{
                    storage.getFileStorage().load();
                }catch(Exception e){
                    e.printStackTrace();
                }
                Registries.worldStorages.store(worldName, storage);
            }
        }

        return storage;
    }

    /**
     * Saves first. If a different World of the same name is loaded by now, the storage is rebound
     * to it and kept. Otherwise every hologram, pending ones included, is marked removed and the
     * registry entry is dropped.
     */
    public static void unloadWorld(World unloadedWorld){
        synchronized(lock){
            final WorldSpecialBlockStorage storage = Registries.worldStorages.find(unloadedWorld.getName()).orElse(null);

            if(storage == null)
                return;

            // save once more
            storage.getFileStorage().saveNow();

            // check if world actually unloaded
            final World world = Bukkit.getWorld(unloadedWorld.getName());

            // another world with the same name has been loaded
            if(world != null && world != unloadedWorld){
                storage.setWorld(world);
                return;
            }

            // kill holograms
            storage.getHolograms().forEach(holo -> ((HologramHolder) holo).setRemoved(true));

            // remove from registry
            Registries.worldStorages.removeKey(unloadedWorld.getName());
        }
    }

    public void setWorld(World world){
        this.world = world;
    }

    public ArenaDataStorage2 getFileStorage(){
        return this.fileStorage;
    }

    @Override
    @Nullable
    public SpecialBlock addBlock(BlockType type, int x, int y, int z){
        // The API method delegates to placeBlock, so it fires the same add event and returns null
        // in the same cases.
        return placeBlock(type, x, y, z);
    }

    @Override
    @Nullable
    public SpecialBlock getBlock(int x, int y, int z){
        return findBlock(x, y, z);
    }

}
