// Stand-in for CraftBukkit 1.19.4's internals (org.bukkit.craftbukkit.v1_19_R3; compile only): block data.
package org.bukkit.craftbukkit.v1_19_R3.block.data;

public abstract class CraftBlockData implements org.bukkit.block.data.BlockData {
    public abstract net.minecraft.world.level.block.state.IBlockData getState();

    @Override
    public abstract org.bukkit.block.data.BlockData clone();
}
