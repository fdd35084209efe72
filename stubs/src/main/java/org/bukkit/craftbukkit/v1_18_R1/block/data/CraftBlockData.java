// Stand-in for CraftBukkit 1.18's internals (org.bukkit.craftbukkit.v1_18_R1; compile only): block data.
package org.bukkit.craftbukkit.v1_18_R1.block.data;

public abstract class CraftBlockData implements org.bukkit.block.data.BlockData {
    public abstract net.minecraft.world.level.block.state.IBlockData getState();

    @Override
    public abstract org.bukkit.block.data.BlockData clone();
}
