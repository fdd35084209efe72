/*
 * Holds the special blocks and holograms of one chunk in concurrent collections, so they can be
 * read while other threads add or remove entries. Each packed block position holds at most one
 * block, and holograms are kept as a set. A caller may drop the chunk once isEmpty reports both
 * collections empty.
 */
package de.ralvoria.bedwars;

import com.google.common.collect.Sets;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChunkData {

    private final Map<Long, SpecialBlockImpl> blocks = new ConcurrentHashMap<>();
    private final Set<HologramImpl> holograms = Sets.newConcurrentHashSet();

    public int getBlocksAmount() {
        return blocks.size();
    }

    public int getHologramsAmount() {
        return holograms.size();
    }

    public Collection<SpecialBlockImpl> getBlocks() {
        return blocks.values();
    }

    public Collection<HologramImpl> getHolograms() {
        return holograms;
    }

    /**
     * putIfAbsent keeps the first block at a position. A second block at the same x, y, z is
     * rejected with false and does not replace it.
     */
    public boolean addBlock(final SpecialBlockImpl block) {
        return blocks.putIfAbsent(toKey(block.getX(), block.getY(), block.getZ()), block) == null;
    }

    @Nullable
    public SpecialBlockImpl getBlock(final int x, final int y, final int z) {
        return blocks.get(toKey(x, y, z));
    }

    public boolean removeBlock(final SpecialBlockImpl block) {
        final AtomicBoolean removed = new AtomicBoolean(false);

        // Removal is atomic per key and happens only if the stored block is this same instance. A
        // different block at the position is left in place and false is returned. The
        // AtomicBoolean carries the result out of the lambda, whose captured locals must be
        // effectively final.
        blocks.computeIfPresent(toKey(block.getX(), block.getY(), block.getZ()), (key, value) -> {
            if (value == block) {
                removed.set(true);
                return null;
            }

            return value;
        });

        return removed.get();
    }

    public boolean addHologram(HologramImpl hologram) {
        return this.holograms.add(hologram);
    }

    public boolean removeHologram(HologramImpl hologram) {
        return this.holograms.remove(hologram);
    }

    public boolean containsHologram(HologramImpl hologram) {
        return this.holograms.contains(hologram);
    }

    // only returns whether blocks and holograms are empty
    public boolean isEmpty() {
        return blocks.isEmpty() && holograms.isEmpty();
    }

    // packs x and z (26 bits each) and y (12 bits) into one key
    private static long toKey(final int x, final int y, final int z) {
        return ((long)(x & 0x3FFFFFF) << 38) |
                ((long)(z & 0x3FFFFFF) << 12) |
                (long)(y & 0xFFF);
    }
}
