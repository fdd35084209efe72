package de.ralvoria.bedwars;

import org.bukkit.World;

// filter over chunk coordinates of a world, taking primitives instead of Block objects
public interface BlockFilter {

    boolean test(World world, int chunkX, int chunkY, int chunkZ);

    /**
     * Accepts every section, so the iterator skips nothing.
     */
    static BlockFilter matchAll() {
        return (world, chunkX, chunkY, chunkZ) -> true;
    }
}
