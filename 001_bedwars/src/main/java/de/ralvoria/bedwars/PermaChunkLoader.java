/*
 * Keeps chunks loaded by counting holders per world and chunk coordinate. The first acquire of a
 * chunk loads it asynchronously and then adds a plugin chunk ticket; when a release brings the
 * count to zero the entry is dropped and the ticket removed, and a world is dropped once it holds
 * no chunks. Below 1.14 only the counts are kept. ChunkSelection holds one caller's set of chunks
 * and changes it by a diff against the previous set.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang.mutable.MutableInt;
import org.bukkit.Chunk;
import org.bukkit.World;

public class PermaChunkLoader {

    /**
     * Worlds are compared by identity; chunks within a world by their x and z values.
     */
    private final Map<World, Map<ChunkCoord, MutableInt>> permaLoadCounts = new IdentityHashMap<>();

    public void acquire(World world, ChunkCoord chunkCoord) {
        this.permaLoadCounts.compute(world, (world2, map) -> {
            if (map == null)
                map = new HashMap<>();

            final MutableInt count = map.computeIfAbsent(chunkCoord, key -> new MutableInt());

            count.increment();

            // The count is one only on the first acquire, so the chunk is loaded once.
            if (count.intValue() == 1)
                loadChunk(world, chunkCoord, count);
            return map;
        });
    }

    public void release(World world, ChunkCoord chunkCoord) {
        this.permaLoadCounts.computeIfPresent(world, (world2, map) -> {
            final MutableInt remaining = map.computeIfPresent(chunkCoord, (key, count) -> {
                count.decrement(); // release
                // Returning null removes the entry, so a count that reaches zero leaves remaining
                // null and the ticket is removed.
                return count.intValue() <= 0 ? null : count;
            });

            if (remaining == null) // count == 0
                unloadChunk(world, chunkCoord);

            // Returning null here drops the world itself once its last chunk is released.
            return map.isEmpty() ? null : map;
        });
    }

    public void removeWorld(World world) {
        // Drops the counts only; no tickets are removed here.
        this.permaLoadCounts.remove(world);
    }

    public boolean isChunkLoaded(Chunk chunk) {
        final Map<ChunkCoord, MutableInt> map = this.permaLoadCounts.get(chunk.getWorld());

        // Tells whether this loader holds the chunk, not whether the server currently has it
        // loaded.
        return map != null ? map.containsKey(new ChunkCoord(chunk)) : false;
    }

    private void loadChunk(World world, ChunkCoord chunkCoord, MutableInt count) {
        if (isLegacyVersion())
            return;

        // The ticket is added only once the chunk has finished loading asynchronously, and not
        // if the chunk was released while it was loading.
        BukkitLookup.getChunkAsync(world, chunkCoord.x, chunkCoord.z, (chunk) -> {
            if (count.intValue() > 0)
                ((AttributeVersionAdapter) ServerVersion.getNms()).addChunkTicket(world, chunkCoord.x, chunkCoord.z, MBedwars.instance);
        });
    }

    private void unloadChunk(World world, ChunkCoord chunkCoord) {
        if (isLegacyVersion())
            return;

        ((AttributeVersionAdapter) ServerVersion.getNms()).removeChunkTicket(world, chunkCoord.x, chunkCoord.z, MBedwars.instance);
    }

    public boolean isLegacyVersion() {
        return ServerVersion.getCurrentHandler().getMinorVersion() < 14;
    }

    public ChunkSelection newSelection() {
        return new ChunkSelection();
    }

    public Set<World> getWorlds() {
        return this.permaLoadCounts.keySet();
    }


    public class ChunkSelection {

        private Set<ChunkCoord> chunks = Collections.emptySet();
        private World world;

        public void update(@Nullable World world, Set<ChunkCoord> chunks) {
            // Switching worlds releases every old chunk in the old world and acquires every new
            // one in the new world; passing null releases them all.
            if (world != this.world) {
                if (this.world != null)
                    this.chunks.forEach(c -> getOwner().release(this.world, c));

                if (world != null)
                    chunks.forEach(c -> getOwner().acquire(world, c));

                this.world = world;
                this.chunks = chunks;
                return;
            }

            if (world == null)
                return;

            // acquire newly added
            for (ChunkCoord c : chunks) {
                if (!this.chunks.contains(c))
                    getOwner().acquire(world, c);
            }

            // remove unused
            for (ChunkCoord c : this.chunks) {
                if (!chunks.contains(c))
                    getOwner().release(world, c);
            }

            // The given set is kept by reference and becomes the base for the next diff.
            this.chunks = chunks;
        }

        public Collection<ChunkCoord> getChunks() {
            return this.chunks;
        }

        private PermaChunkLoader getOwner() {
            return PermaChunkLoader.this;
        }
    }

    /**
     * Equality and hash use x and z; the hash is computed lazily once, which the final fields
     * allow.
     */
    @RequiredArgsConstructor
    @EqualsAndHashCode(cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
    @ToString
    public static class ChunkCoord {

        private final int x;
        private final int z;

        public ChunkCoord(Chunk chunk) {
            this(chunk.getX(), chunk.getZ());
        }
    }
}
