package de.ralvoria.bedwars;

import org.bukkit.World;

// filter over chunk coordinates of a world, taking primitives instead of Block objects
public interface BlockFilter {

    boolean test(World world, int chunkX, int chunkZ, int sectionY);

    /**
     * Accepts every section, so the iterator skips nothing.
     */
    static BlockFilter matchAll() {
        return (world, chunkX, chunkZ, sectionY) -> true;
    }
}
