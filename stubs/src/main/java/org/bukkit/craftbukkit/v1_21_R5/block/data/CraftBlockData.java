// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): block data as CraftBukkit 1.21.6-1.21.8 keeps it (with its Minecraft block state).
package org.bukkit.craftbukkit.v1_21_R5.block.data;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.IBlockData;

import org.bukkit.Material;

import standin.server.world.StandInBlockData;

public class CraftBlockData extends StandInBlockData {

    public CraftBlockData(Material material) {
        super(material);
    }

    /** The Minecraft block state of this data. */
    public IBlockData getState() {
        return BuiltInRegistries.e.<Block>b(MinecraftKey.a(getMaterial().getKey().toString())).orElse(Block.AIR).<IBlockData>m();
    }
}
