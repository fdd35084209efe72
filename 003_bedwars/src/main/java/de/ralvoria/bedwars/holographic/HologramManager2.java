/*
 * Keeps per-world, per-chunk lists of holograms and, on a background thread, decides which players
 * each hologram is shown to or hidden from. Public calls only queue tasks. Every 200 ms the worker
 * thread takes the manager's lock and first refreshes each chunk's viewers from the chunk viewers
 * the current Version reports. It then hides or shows holograms to match, runs one pending task
 * per hologram and moves holograms that crossed a chunk border, and finally drains the task queue.
 * Tasks queued before run() or after stop() are dropped, so run() must come before adding
 * holograms.
 */
package de.ralvoria.bedwars.holographic;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.ChunkKey;
import de.ralvoria.bedwars.util.GeometryUtils;
import de.ralvoria.bedwars.util.LoadTask;
import de.ralvoria.bedwars.versions.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class HologramManager2 {

    private final short tickDelay = 5;
    /**
     * Holograms grouped by world; written only by tick and stop, which both hold the manager's
     * lock.
     */
    private final Map<World, WorldHolograms> worldHolograms = new HashMap<>();
    /**
     * Last world seen for each player; filled by the player-world task and cleared per player by
     * removePlayer.
     */
    private final Map<Player, PlayerState> playerStates = new ConcurrentHashMap<>();
    /**
     * Requests from any thread wait here until the next tick drains them.
     */
    private final Queue<HologramTask> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set by run() and cleared by stop(); while false, enqueue discards tasks and the worker loop
     * ends.
     */
    private boolean isRunning = false;

    public void addHologram(final HologramWrapper<?> hologram){
        enqueue(new AddHologramTask(HologramTask.TYPE_ADD, hologram));
    }

    public void removeHologram(final HologramWrapper<?> hologram){
        // The removal reuses the hologram-carrying task class; only the type byte tells tick that
        // it is a removal.
        enqueue(new AddHologramTask(HologramTask.TYPE_REMOVE, hologram));
    }

    public void clearAll(){
        enqueue(new HologramTask(HologramTask.TYPE_CLEAR));
    }

    public void removeWorld(final World world){
        // A world that never held a hologram gets no task queued.
        if(!worldHolograms.containsKey(world))
            return;

        enqueue(new RemoveWorldTask(HologramTask.TYPE_REMOVE_WORLD, world));
    }

    public void updatePlayerWorld(final Player player){
        enqueue(new PlayerWorldChangeTask(HologramTask.TYPE_PLAYER_WORLD, player));
    }

    public void removePlayer(final Player player){
        // Takes effect at once rather than through the queue, so a later player-world task starts
        // from a fresh state holding the player's current world.
        playerStates.remove(player);
    }

    @Nullable
    public HologramWrapper<?> getHologramById(final World world, final int id){
        // Searches every chunk of the world in turn and returns the first hologram whose entity id
        // matches; gives null when the world is unknown or nothing matches.
        final WorldHolograms holograms = worldHolograms.get(world);

        if(holograms != null){
            for(ChunkHolograms chunkHolograms: holograms.chunks.values()){
                for(HologramWrapper<?> hologram: chunkHolograms.holograms){
                    if(hologram.getEntityId() == id)
                        return hologram;
                }
            }
        }

        return null;
    }

    public Collection<HologramWrapper<?>> getHolograms(final Chunk chunk){
        // Returns a read-only view of the chunk's live list, so later ticks show through it; an
        // unknown world or chunk gives an empty set.
        final WorldHolograms holograms = worldHolograms.get(chunk.getWorld());

        if(holograms != null){
            final ChunkHolograms chunkHolograms = holograms.getChunk(chunk.getX(), chunk.getZ());

            if(chunkHolograms != null)
                return Collections.unmodifiableList(chunkHolograms.holograms);
        }

        return Collections.emptySet();
    }

    private void enqueue(final HologramTask task){
        // Before run() or after stop(), requests are dropped silently rather than kept for later.
        if(!isRunning())
            return;

        taskQueue.add(task);
    }

    public synchronized boolean run(){ // start tasks
        // Returns false instead of starting a second worker.
        if(isRunning())
            return false;

        isRunning = true;

        new LoadTask(LoadTask.ThreadType.Holograms){
            @Override
            public void run(){
                while(HologramManager2.this.isRunning()){
                    // Sleeps 200 ms between ticks; the running check is repeated inside the lock,
                    // so a stop() that completed during the sleep gets no further tick.
                    BedwarsUtil.sleep(200L);

                    try{
                        synchronized(HologramManager2.this){
                            if(HologramManager2.this.isRunning())
                                HologramManager2.this.tick();
                        }
                    }catch(Exception e){
                        // An exception in one tick is printed and the loop keeps going.
                        e.printStackTrace();
                    }
                }
            }
        }.start();

        return true;
    }

    /**
     * Synchronized like the worker's tick, so stopping never overlaps a running tick; the worker
     * leaves its loop the next time it wakes.
     */
    public synchronized boolean stop(){
        if(!isRunning()) // not running
            return false;

        isRunning = false;

        // hide all holograms from their viewers
        for(WorldHolograms worldHolograms: worldHolograms.values()){
            for(ChunkHolograms chunkHolograms: worldHolograms.chunks.values()){
                for(HologramWrapper<?> hologram: chunkHolograms.holograms){
                    for(Player viewer: chunkHolograms.viewers)
                        hologram.getHandle().hide(viewer);
                }
            }
        }

        // Tasks still in the queue and the player states are not cleared here.
        worldHolograms.clear();
        return true;
    }

    /**
     * Two phases: first every chunk's viewers and holograms are updated, then all queued tasks run
     * in the order they were added.
     */
    private void tick(){
        // update current viewers
        for(final Map.Entry<World, WorldHolograms> entry: worldHolograms.entrySet()){
            final World world = entry.getKey();
            final Iterator<Map.Entry<Long, ChunkHolograms>> chunksIt = entry.getValue().chunks.entrySet().iterator();

            while(chunksIt.hasNext()){
                final Map.Entry<Long, ChunkHolograms> chunkEntry = chunksIt.next();
                final ChunkHolograms chunkHolograms = chunkEntry.getValue(); // all holograms in that chunk

                // A chunk with no holograms left is dropped with its viewer list; there is nothing
                // to hide.
                if(chunkHolograms.isEmpty()){
                    chunksIt.remove();
                    continue;
                }

                final long chunkKey = chunkEntry.getKey();
                final int chunkX = ChunkKey.getX(chunkKey); // get chunk x
                final int chunkZ = ChunkKey.getZ(chunkKey); // get chunk z

                // Drops players whose chunk lies three or more chunks from this one in a straight
                // line. For chunk (0,0), a player in (2,1) is about 2.24 away and kept; one in
                // (3,0) is 3.0 away and dropped. The list passed in is edited in place.
                final Consumer<List<Player>> removeInvalidViewers = list -> {
                    Location loc;

                    for(final Iterator<Player> it = list.iterator(); it.hasNext(); ){
                        loc = it.next().getLocation();

                        final int diffX = (loc.getBlockX() >> 4) - chunkX;
                        final int diffZ = (loc.getBlockZ() >> 4) - chunkZ;

                        if(Math.sqrt(GeometryUtils.square(diffX) + GeometryUtils.square(diffZ)) >= 3.0) // distance check
                            it.remove();
                    }
                };

                // Hide/Show holograms
                List<Player> addedViewers = null, removedViewers = null;
                List<Player> validViewers = Version.getCurrent().getChunkViewers(world, chunkX, chunkZ);

                // Nobody reports the chunk any more, so every previous viewer is to be hidden.
                if(validViewers == null || validViewers.size() == 0){
                    if(chunkHolograms.viewers.size() >= 1){ // remove all viewers
                        removedViewers = new ArrayList<>(chunkHolograms.viewers);
                        chunkHolograms.viewers.clear();
                    }
                }else if(chunkHolograms.viewers.size() == 0){ // add all viewers
                    // First viewers for this chunk: the filtered list itself becomes both the
                    // added set and the stored viewers.
                    removeInvalidViewers.accept(validViewers); // remove invalid viewers

                    addedViewers = validViewers;
                    chunkHolograms.viewers.addAll(validViewers);
                }else{
                    // Otherwise added holds new players who are not yet viewers, removed holds old
                    // viewers who are no longer valid, and the stored list is replaced by the
                    // filtered one.
                    removeInvalidViewers.accept(validViewers); // remove invalid viewers

                    addedViewers = new ArrayList<>(validViewers);
                    removedViewers = new ArrayList<>(chunkHolograms.viewers);

                    // remove those that already exist on the hologram
                    addedViewers.removeAll(chunkHolograms.viewers);
                    removedViewers.removeAll(validViewers);

                    chunkHolograms.viewers.clear();
                    chunkHolograms.viewers.addAll(validViewers);
                }

                for(final Iterator<HologramWrapper<?>> hologramsIt = chunkHolograms.holograms.iterator(); hologramsIt.hasNext(); ){
                    final HologramWrapper<?> hologram = hologramsIt.next();

                    // A hologram whose world no longer matches leaves this chunk without being
                    // hidden.
                    if(hologram.getWorld() != world){ // different world
                        hologramsIt.remove();
                        continue;
                    }

                    // run one queued task of the hologram
                    final Runnable task = hologram.getTasks().poll();

                    if(task != null){
                        try{
                            task.run();
                        }catch(Throwable t){
                            t.printStackTrace();
                        }
                    }

                    // trigger packets for viewers
                    if(hologram.getNearbyDistance() >= 1 && validViewers != null){
                        for(Player player: validViewers){
                            if(hologram.getLocation().distance(player.getLocation()) < hologram.getNearbyDistance()){ // player is within the distance: hide
                                if(!hologram.getNearbyPlayers().contains(player)){
                                    hologram.getHandle().hide(player);
                                    hologram.getNearbyPlayers().add(player);
                                }
                            }else{ // player is outside the distance: show again
                                if(hologram.getNearbyPlayers().remove(player))
                                    hologram.getHandle().show(player);
                            }
                        }
                    }

                    // The viewer changes were worked out once per chunk above and are applied to
                    // each hologram in it.
                    if(removedViewers != null){ // hide
                        for (Player player : removedViewers)
                            hologram.getHandle().hide(player);
                    }

                    if(addedViewers != null){ // show
                        for (Player player : addedViewers) {
                            if(!hologram.getNearbyPlayers().contains(player)) // players within the distance stay hidden
                                hologram.getHandle().show(player);
                        }
                    }

                    // move the hologram to its current chunk if it has changed
                    final Location loc = hologram.getLocation();
                    // Shifting the block coordinate right by 4 floors it to the chunk: block 31
                    // gives chunk 1, block -17 gives chunk -2.
                    final long newKey = ChunkKey.toKey(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);

                    if(newKey != chunkKey){
                        // The ConcurrentHashMap iterator does not fail on this insertion; the new
                        // chunk may or may not be visited later in the same tick.
                        final ChunkHolograms newChunkHolograms = BedwarsUtil.getOrPut(entry.getValue().chunks, newKey, new ChunkHolograms());

                        // remove
                        hologramsIt.remove();
                        // add to new chunk
                        newChunkHolograms.holograms.add(hologram);
                        // update value
                        hologram.setChunk(newChunkHolograms);
                    }
                }
            }
        }

        // run enqueued tasks
        HologramTask task = null;

        while((task = taskQueue.poll()) != null){
            switch(task.type){

                case HologramTask.TYPE_ADD:{
                    final AddHologramTask addTask = (AddHologramTask) task;

                    // The chunk comes from the handle's location when the task runs, not when it
                    // was queued.
                    final Location loc = addTask.hologram.getHandle().getLocation();
                    final long newKey = ChunkKey.toKey(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);

                    final WorldHolograms worldHolograms = BedwarsUtil.getOrPut(this.worldHolograms, loc.getWorld(), new WorldHolograms());
                    final ChunkHolograms chunkHolograms = BedwarsUtil.getOrPut(worldHolograms.chunks, newKey, new ChunkHolograms());

                    addTask.hologram.setChunk(chunkHolograms);
                    chunkHolograms.holograms.add(addTask.hologram);

                    // Players already viewing the target chunk see the new hologram at once;
                    // others get it when a later tick adds them as viewers.
                    for(Player viewer: chunkHolograms.viewers)
                        addTask.hologram.getHandle().show(viewer);
                    break;
                }

                case HologramTask.TYPE_REMOVE:{
                    final AddHologramTask removeTask = (AddHologramTask) task;

                    final Location loc = removeTask.hologram.getHandle().getLocation();
                    final WorldHolograms worldHolograms = this.worldHolograms.get(loc.getWorld());

                    // The hologram's chunk reference is cleared even when no list turns out to
                    // hold it.
                    removeTask.hologram.setChunk(null);

                    if(worldHolograms == null) // not found
                        break;

                    // Uses the handle's current location, so the hologram is removed only if it
                    // still sits in the chunk list that matches that location.
                    final long key = worldHolograms.chunkKey(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
                    final ChunkHolograms chunkHolograms = worldHolograms.chunks.get(key);

                    if(chunkHolograms == null) // not found
                        break;

                    // remove the instance
                    chunkHolograms.holograms.remove(removeTask.hologram);

                    // delete from viewers
                    for(Player viewer: chunkHolograms.viewers)
                        removeTask.hologram.getHandle().hide(viewer);

                    break;
                }

                case HologramTask.TYPE_PLAYER_WORLD:{
                    final PlayerWorldChangeTask joinTask = (PlayerWorldChangeTask) task;

                    final Player player = joinTask.player;
                    final World world = player.getWorld();
                    final WorldHolograms worldHolograms = this.worldHolograms.get(world);

                    // A player seen for the first time gets a state holding the current world, so
                    // the check below treats the world as unchanged.
                    PlayerState state = playerStates.get(player);

                    if(state == null){
                        state = new PlayerState();
                        state.world = player.getWorld();
                        playerStates.put(player, state);
                    }

                    if(state.world != world){ // world changed: only remember the new one
                        state.world = world;
                        break;
                    }

                    // same world: drop the player as viewer of every chunk
                    if(worldHolograms == null)
                        break;

                    // Only chunks that listed the player hide their holograms from them; a later
                    // tick can add the player back from the reported chunk viewers.
                    for(final ChunkHolograms chunkHolograms: worldHolograms.chunks.values()){
                        if(chunkHolograms.viewers.remove(player)){
                            for(final HologramWrapper<?> hologram: chunkHolograms.holograms)
                                hologram.getHandle().hide(player);
                        }
                    }

                    break;
                }

                case HologramTask.TYPE_REMOVE_WORLD:{
                    final RemoveWorldTask removeTask = (RemoveWorldTask) task;

                    // Taking the world out of the map means its chunks are no longer ticked;
                    // hideAll then hides each chunk's holograms from its viewers.
                    final WorldHolograms worldHolograms = this.worldHolograms.remove(removeTask.world);

                    if(worldHolograms == null)
                        break;

                    worldHolograms.hideAll();
                    break;
                }

                case HologramTask.TYPE_CLEAR:{
                    // Hides holograms from and forgets the viewers in every world but keeps the
                    // holograms, so a later tick shows them again to the players reported for
                    // their chunks.
                    for(WorldHolograms worldHolograms: worldHolograms.values())
                        worldHolograms.hideAll();

                    break;
                }

            }
        }
    }

    public boolean isRunning(){
        return this.isRunning;
    }

    /**
     * Chunks of one world keyed by the long that ChunkKey builds from chunk x and z; the
     * concurrent map lets tick add chunks while it iterates.
     */
    public class WorldHolograms {
        public Map<Long, ChunkHolograms> chunks = new ConcurrentHashMap<>(4);

        private long chunkKey(int x, int z){
            return ChunkKey.toKey(x, z);
        }

        @Nullable
        public ChunkHolograms getChunk(int x, int z){
            return chunks.get(chunkKey(x, z));
        }

        public void hideAll(){
            for(ChunkHolograms chunkHolograms: chunks.values())
                chunkHolograms.hideAll();
        }

    }

    /**
     * One chunk's holograms and the players they are currently shown to; a single viewer list
     * serves every hologram in the chunk.
     */
    public class ChunkHolograms {
        public List<HologramWrapper<?>> holograms = new ArrayList<>(4);
        public List<Player> viewers = new CopyOnWriteArrayList<>();

        public HologramManager2 getManager(){
            return HologramManager2.this;
        }

        /**
         * Hides each hologram from each viewer and empties the viewer list, leaving the holograms
         * in place.
         */
        public void hideAll(){
            for(Player player: viewers){
                for(HologramWrapper<?> hologram: holograms)
                    hologram.getHandle().hide(player);
            }

            viewers.clear();
        }

        /**
         * Once this is true, tick removes the chunk.
         */
        public boolean isEmpty(){
            if(holograms.size() == 0)
                return true;
            else
                return false;
        }
    }

    /**
     * Last world in which a player-world task saw the player.
     */
    private static class PlayerState {
        public World world;
    }

    /**
     * The type byte picks the branch in tick and the subclass it is cast to, so a task must be
     * built with the subclass that matches its type or the cast fails.
     */
    private static class HologramTask {
        public static final byte TYPE_ADD = 0;
        public static final byte TYPE_REMOVE = 1;
        public static final byte TYPE_PLAYER_WORLD = 2;
        public static final byte TYPE_CLEAR = 3;
        public static final byte TYPE_REMOVE_WORLD = 4;

        public final byte type;

        public HologramTask(byte type){
            this.type = type;
        }
    }

    private static class AddHologramTask extends HologramTask {
        public final HologramWrapper<?> hologram;

        public AddHologramTask(byte type, HologramWrapper<?> hologram){
            super(type);
            this.hologram = hologram;
        }
    }

    private static class PlayerWorldChangeTask extends HologramTask {
        public final Player player;

        public PlayerWorldChangeTask(byte type, Player player){
            super(type);
            this.player = player;
        }
    }

    private static class RemoveWorldTask extends HologramTask {
        public final World world;

        public RemoveWorldTask(byte type, World world){
            super(type);
            this.world = world;
        }
    }
}
