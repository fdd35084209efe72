// Stand-in server (no Minecraft server can be had here): the blocks a chunk generator sets in one chunk.
package standin.server.world;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.generator.ChunkGenerator.ChunkData;

import standin.server.StandInWorld;

public class StandInChunkData implements ChunkData {

    private final int minHeight, maxHeight;
    private final Map<Integer, BlockData> blocks = new HashMap<>();

    public StandInChunkData(int minHeight, int maxHeight) {
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    private int key(int x, int y, int z) {
        return ((y - minHeight) << 8) | (x & 15) << 4 | z & 15;
    }

    @Override
    public int getMinHeight() {
        return minHeight;
    }

    @Override
    public int getMaxHeight() {
        return maxHeight;
    }

    @Override
    public void setBlock(int x, int y, int z, Material material) {
        setBlock(x, y, z, StandInBlockData.of(material));
    }

    @Override
    public void setBlock(int x, int y, int z, BlockData blockData) {
        if (x < 0 || x > 15 || z < 0 || z > 15 || y < minHeight || y >= maxHeight)
            return;
        if (blockData.getMaterial().isAir())
            blocks.remove(key(x, y, z));
        else
            blocks.put(key(x, y, z), blockData.clone());
    }

    @Override
    public void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material) {
        for (int x = Math.max(0, xMin); x < Math.min(16, xMax); x++)
            for (int y = Math.max(minHeight, yMin); y < Math.min(maxHeight, yMax); y++)
                for (int z = Math.max(0, zMin); z < Math.min(16, zMax); z++)
                    setBlock(x, y, z, material);
    }

    @Override
    public Material getType(int x, int y, int z) {
        return getBlockData(x, y, z).getMaterial();
    }

    /**
     * Out-of-range x and z are masked to 0-15 by key, so they read a block inside the chunk;
     * Bukkit's ChunkData gives air for coordinates outside the chunk.
     */
    @Override
    public BlockData getBlockData(int x, int y, int z) {
        final BlockData data = blocks.get(key(x, y, z));
        return data == null ? StandInBlockData.of(Material.AIR) : data.clone();
    }

    /** Writes the set blocks into the world's chunk at chunkX, chunkZ. */
    public void applyTo(StandInWorld world, int chunkX, int chunkZ) {
        for (Map.Entry<Integer, BlockData> e : blocks.entrySet()) {
            final int k = e.getKey();
            world.setBlockData(chunkX << 4 | (k >> 4 & 15), (k >> 8) + minHeight, chunkZ << 4 | (k & 15), e.getValue());
        }
    }
}
