// Stand-in for CraftBukkit 1.20.5-1.20.6's internals (org.bukkit.craftbukkit.v1_20_R4; compile only): block data.
package org.bukkit.craftbukkit.v1_20_R4.block.data;

public abstract class CraftBlockData implements org.bukkit.block.data.BlockData {
    public abstract net.minecraft.world.level.block.state.IBlockData getState();

    @Override
    public abstract org.bukkit.block.data.BlockData clone();
}
