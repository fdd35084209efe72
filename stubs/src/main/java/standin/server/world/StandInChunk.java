// Stand-in server (no Minecraft server can be had here): a 16x16 column of a world.
package standin.server.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

import standin.server.StandInWorld;

public class StandInChunk implements Chunk {

    private final StandInWorld world;
    private final int x, z;

    public StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public Block getBlock(int bx, int y, int bz) {
        return world.getBlockAt(x << 4 | bx & 15, y, z << 4 | bz & 15);
    }

    @Override
    public Entity[] getEntities() {
        final List<Entity> inside = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            final Location loc = entity.getLocation();
            if (loc.getBlockX() >> 4 == x && loc.getBlockZ() >> 4 == z)
                inside.add(entity);
        }
        return inside.toArray(new Entity[0]);
    }

    @Override
    public BlockState[] getTileEntities() {
        final List<BlockState> tiles = new ArrayList<>();
        for (int bx = 0; bx < 16; bx++)
            for (int bz = 0; bz < 16; bz++)
                for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                    final StandInWorld.BlockEntry entry = world.getEntry(x << 4 | bx, y, z << 4 | bz);
                    if (entry == null)
                        continue;
                    final BlockState state = getBlock(bx, y, bz).getState();
                    if (state instanceof StandInBlockState.Tile)
                        tiles.add(state);
                }
        return tiles.toArray(new BlockState[0]);
    }

    @Override
    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    @Override
    public boolean load() {
        world.loadChunk(this);
        return true;
    }

    /**
     * The generate flag is ignored and the result is always true; Bukkit's load(false) returns
     * false when the chunk does not exist yet, instead of generating it.
     */
    @Override
    public boolean load(boolean generate) {
        return load();
    }

    @Override
    public boolean unload() {
        return world.unloadChunk(x, z);
    }

    @Override
    public boolean unload(boolean save) {
        return world.unloadChunk(x, z, save);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Chunk && ((Chunk) obj).getX() == x && ((Chunk) obj).getZ() == z && world.equals(((Chunk) obj).getWorld());
    }

    @Override
    public int hashCode() {
        return (x * 31 + z) * 31 + world.hashCode();
    }

    @Override
    public String toString() {
        return "StandInChunk{world=" + world.getName() + ",x=" + x + ",z=" + z + "}";
    }
}
