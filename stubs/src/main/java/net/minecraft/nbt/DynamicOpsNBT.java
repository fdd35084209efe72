// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the NBT data format for codecs and data fixers.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class DynamicOpsNBT implements DynamicOps<NBTBase> {

    public static final DynamicOpsNBT a = new DynamicOpsNBT();

    protected DynamicOpsNBT() {
    }

    @Override
    public NBTBase empty() {
        // An empty compound here, while the game's NBT ops give the end tag.
        return new NBTTagCompound();
    }

    @Override
    public NBTBase createString(String value) {
        return NBTTagString.a(value);
    }

    @Override
    public DataResult<NBTBase> mergeToMap(NBTBase map, NBTBase key, NBTBase value) {
        if (!(map instanceof NBTTagCompound))
            return DataResult.error("Not a compound: " + map);
        if (!(key instanceof NBTTagString))
            return DataResult.error("Key is not a string: " + key);

        final NBTTagCompound merged = ((NBTTagCompound) map).l();

        merged.a(((NBTTagString) key).k(), value);

        return DataResult.success(merged);
    }
}
