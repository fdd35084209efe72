// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a kind of block entity.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.IBlockData;

public class TileEntityTypes<T> {

    private final Set<Block> validBlocks;

    public TileEntityTypes(Set<Block> validBlocks) {
        this.validBlocks = validBlocks;
    }

    /** Whether the state can hold this kind of block entity. */
    public boolean a(IBlockData state) {
        return validBlocks.contains(state.b());
    }
}
