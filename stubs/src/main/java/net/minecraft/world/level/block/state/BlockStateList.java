// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the properties and states of a block.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.IBlockState;

public class BlockStateList<O, S> {

    private final Map<String, IBlockState<?>> properties = new LinkedHashMap<>();
    private final S defaultState;

    @SuppressWarnings("unchecked")
    public BlockStateList(O owner) {
        this.defaultState = (S) new IBlockData((Block) owner, new LinkedHashMap<>());
    }

    /** The property of that name, or null. */
    public IBlockState<?> a(String name) {
        // Always null here; the server finds the block's declared properties.
        return properties.get(name);
    }

    /** The default state. */
    public S any() {
        return defaultState;
    }
}
