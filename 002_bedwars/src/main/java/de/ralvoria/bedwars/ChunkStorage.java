/*
 * Holds the special blocks and holograms that belong to one chunk. Both collections are
 * concurrent, so they can be read and changed from several threads without an outer lock. Blocks
 * are keyed by a long packed from their x, y and z, which allows at most one block per position.
 * Holograms sit in a set. The owning world storage uses isEmpty to drop chunks that no longer hold
 * anything.
 */
package de.ralvoria.bedwars;

import com.google.common.collect.Sets;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChunkStorage {

    private Map<Long, SpecialBlockImpl> blocks = new ConcurrentHashMap<>();
    private Set<HologramHolder> holograms = Sets.newConcurrentHashSet();

    public int getBlocksAmount(){
        return this.blocks.size();
    }

    public int getHologramsAmount(){
        return this.holograms.size();
    }

    public Collection<SpecialBlockImpl> getBlocks(){
        // Returns the map's live values view, not a copy, so later puts and removals show through
        // it.
        return this.blocks.values();
    }

    public Collection<HologramHolder> getHolograms(){
        // Returns the set itself, so callers see later changes and can modify it directly.
        return this.holograms;
    }

    public boolean putBlock(SpecialBlockImpl b){
        // putIfAbsent keeps any block already stored at the same position and returns false in
        // that case.
        return this.blocks.putIfAbsent(packChunkKey(b.getX(), b.getY(), b.getZ()), b) == null;
    }

    @Nullable
    public SpecialBlockImpl getBlock(int x, int y, int z){
        return this.blocks.get(packChunkKey(x, y, z));
    }

    public boolean removeBlock(SpecialBlockImpl b){
        final AtomicBoolean removed = new AtomicBoolean(false);

        // The block is removed only if the stored instance is the very same object. A different
        // block at the same coordinates is kept and false is returned. The flag is an
        // AtomicBoolean because the lambda cannot assign a local variable.
        this.blocks.computeIfPresent(packChunkKey(b.getX(), b.getY(), b.getZ()), (key, current) -> {
            if(current == b){
                removed.set(true);
                return null;
            }

            return current;
        });

        return removed.get();
    }

    public boolean addHologram(HologramHolder holo){
        return this.holograms.add(holo);
    }

    public boolean removeHologram(HologramHolder holo){
        return this.holograms.remove(holo);
    }

    public boolean containsHologram(HologramHolder holo){
        return this.holograms.contains(holo);
    }

    public boolean isEmpty(){
        return this.blocks.isEmpty() && this.holograms.isEmpty();
    }

    // 26 bits x, 26 bits z, 12 bits y
    private static long packChunkKey(int x, int y, int z){
        // Example: x=1, y=3, z=2 gives (1<<38)|(2<<12)|3 = 274877915139. The masks wrap negative
        // values, so y=-1 is stored as 0xFFF. Positions whose x or z differ by a multiple of 2^26,
        // or whose y differ by a multiple of 4096, share a key.
        return ((long) (x & 0x3FFFFFF)) << 38 | ((long) (z & 0x3FFFFFF)) << 12 | ((long) (y & 0xFFF));
    }
}
