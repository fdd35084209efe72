// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a 16x16x16 section of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.World;

public class ChunkSection {

    private final World world;
    private final int chunkX, chunkZ, index;

    public ChunkSection(World world, int chunkX, int chunkZ, int index) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.index = index;
    }

    /** Whether every block of the section is air. */
    public boolean c() {
        final int minY = (world.getWorld().getMinHeight() >> 4 << 4) + index * 16;

        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    if (!world.a_(new BlockPosition(chunkX * 16 + x, minY + y, chunkZ * 16 + z)).b().isAir())
                        return false;
                }
            }
        }

        return true;
    }
}
