// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a block state (a block and the values of its properties).
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.IBlockState;

/**
 * A block with a map of its property values.
 */
public class IBlockData {

    private final Block block;
    private final Map<IBlockState<?>, Comparable<?>> values;

    public IBlockData(Block block, Map<IBlockState<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** The block. */
    public Block b() {
        return block;
    }

    /** The property values. */
    public Map<IBlockState<?>, Comparable<?>> G() {
        return Collections.unmodifiableMap(values);
    }

    /** This state with the property set to the value. */
    public <T extends Comparable<T>, V extends T> IBlockData b(IBlockState<T> property, V value) {
        // Each call builds a new state and accepts any property and value, unlike Minecraft, whose
        // states are shared so equal states are the same object, and which throws
        // IllegalArgumentException for a property the block lacks or a value it does not allow.
        final Map<IBlockState<?>, Comparable<?>> changed = new LinkedHashMap<>(values);

        changed.put(property, value);
        return new IBlockData(block, changed);
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }

    public static <T> T set(Object... args) {
        return null;
    }
    public static net.minecraft.world.level.block.Block getBlock(Object... args) {
        return null;
    }
    public static java.util.Map<net.minecraft.world.level.block.state.properties.IBlockState<?>, Comparable<?>> C(Object... args) {
        return null;
    }
    public static <T> T a(Object... args) {
        return null;
    }
    public static java.util.Map<net.minecraft.world.level.block.state.properties.IBlockState<?>, Comparable<?>> w(Object... args) {
        return null;
    }
    public static java.util.Map<net.minecraft.world.level.block.state.properties.IBlockState<?>, Comparable<?>> y(Object... args) {
        return null;
    }
    public static java.util.Map<net.minecraft.world.level.block.state.properties.IBlockState<?>, Comparable<?>> u(Object... args) {
        return null;
    }
    public static java.util.Map<net.minecraft.world.level.block.state.properties.IBlockState<?>, Comparable<?>> t(Object... args) {
        return null;
    }

    public static java.util.Map<net.minecraft.world.level.block.state.properties.IBlockState<?>, Comparable<?>> getStateMap(Object... args) {
        return null;
    }
}
