// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.block;

import java.util.Collection;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.Metadatable;

public interface Block extends Metadatable {

    World getWorld();

    Chunk getChunk();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Location getLocation(Location loc);

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    @Deprecated
    int getTypeId();

    @Deprecated
    boolean setTypeIdAndData(int type, byte data, boolean applyPhysics);

    @Deprecated
    byte getData();

    @Deprecated
    void setData(byte data);

    @Deprecated
    void setData(byte data, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    BlockState getState();

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Block getRelative(BlockFace face, int distance);

    BlockFace getFace(Block block);

    Biome getBiome();

    void setBiome(Biome bio);

    boolean isEmpty();

    boolean isLiquid();

    boolean breakNaturally();

    Collection<ItemStack> getDrops();

    Collection<ItemStack> getDrops(ItemStack tool);
}
