// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.material.MaterialData;
import org.bukkit.metadata.Metadatable;

public interface BlockState extends Metadatable {

    Block getBlock();

    MaterialData getData();

    void setData(MaterialData data);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    Material getType();

    void setType(Material type);

    World getWorld();

    Chunk getChunk();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    boolean update();

    boolean update(boolean force);

    boolean update(boolean force, boolean applyPhysics);

    @Deprecated
    byte getRawData();

    boolean isPlaced();
}
