// Stand-in for the Bukkit API (no registry here serves it): makes the blocks of new chunks; the default makes none.
package org.bukkit.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

public abstract class ChunkGenerator {

    @Deprecated
    public ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome) {
        // This stub returns null; Bukkit's default throws UnsupportedOperationException when a
        // generator does not override this method.
        return null;
    }

    protected final ChunkData createChunkData(World world) {
        return new standin.server.world.StandInChunkData(world.getMinHeight(), world.getMaxHeight());
    }

    /**
     * Every column is allowed here; Bukkit's default checks the highest block at x, z against the
     * world's environment.
     */
    public boolean canSpawn(World world, int x, int z) {
        return true;
    }

    public List<BlockPopulator> getDefaultPopulators(World world) {
        return new ArrayList<>();
    }

    public Location getFixedSpawnLocation(World world, Random random) {
        return null;
    }

    public boolean isParallelCapable() {
        return false;
    }

    public boolean shouldGenerateNoise() {
        return false;
    }

    public boolean shouldGenerateSurface() {
        return false;
    }

    public boolean shouldGenerateCaves() {
        return false;
    }

    public boolean shouldGenerateDecorations() {
        return false;
    }

    public boolean shouldGenerateMobs() {
        return false;
    }

    public boolean shouldGenerateStructures() {
        return false;
    }

    @Deprecated
    public interface BiomeGrid {

        Biome getBiome(int x, int z);

        void setBiome(int x, int z, Biome bio);
    }

    /** The blocks of one chunk, by coordinates inside the chunk. */
    public interface ChunkData {

        int getMinHeight();

        int getMaxHeight();

        void setBlock(int x, int y, int z, Material material);

        void setBlock(int x, int y, int z, BlockData blockData);

        void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material);

        Material getType(int x, int y, int z);

        BlockData getBlockData(int x, int y, int z);
    }
}
