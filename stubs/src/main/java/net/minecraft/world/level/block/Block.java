// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a kind of block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockStateList;
import net.minecraft.world.level.block.state.IBlockData;

public class Block {

    public static final Block AIR = new Block("air");

    private final String name;
    private final BlockStateList<Block, IBlockData> stateDefinition;

    public Block(String name) {
        this.name = name;
        this.stateDefinition = new BlockStateList<>(this);
    }

    /** The default state (typed by the caller: older versions used this name otherwise). */
    @SuppressWarnings("unchecked")
    public <T> T m() {
        return (T) stateDefinition.any();
    }

    /** The states and properties. */
    public BlockStateList<Block, IBlockData> l() {
        return stateDefinition;
    }

    public boolean isAir() {
        return name.endsWith("air");
    }

    @Override
    public String toString() {
        return "Block[" + name + "]";
    }

    public static <T> T getBlockData(Object... args) {
        return null;
    }
    public static <T> T getStates(Object... args) {
        return null;
    }
    public static net.minecraft.world.level.block.state.IBlockData o(Object... args) {
        return null;
    }
    public static <T> T k(Object... args) {
        return null;
    }
    public static <T> T n(Object... args) {
        return null;
    }
}
