// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a chunk of a world.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPosition;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.state.IBlockData;

public class Chunk {

    private final World world;
    private final int chunkX, chunkZ;

    public Chunk(World world, int chunkX, int chunkZ) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** The block state at the position. */
    public IBlockData a_(BlockPosition pos) {
        return world.a_(pos);
    }

    /** The section of that index. */
    public ChunkSection b(int index) {
        // Any index works; the server's section array throws.
        return new ChunkSection(world, chunkX, chunkZ, index);
    }

    public static <T> T setType(Object... args) {
        return null;
    }
    public static net.minecraft.world.level.chunk.ChunkSection[] getSections(Object... args) {
        return null;
    }
}
