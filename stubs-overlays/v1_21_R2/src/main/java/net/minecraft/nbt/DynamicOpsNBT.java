// Stand-in for the Minecraft server internals of 1.21 R2 (net.minecraft, Spigot names), compile-only: the NBT data format for codecs and data fixers; a is typed for any tag type (the shared stand-in keeps the newest meanings).
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class DynamicOpsNBT implements DynamicOps<NBTBase> {

    @SuppressWarnings("rawtypes")
    public static final DynamicOps a = new DynamicOpsNBT();

    protected DynamicOpsNBT() {
    }

    @Override
    public NBTBase empty() {
        // The empty value is a compound, so mergeToMap accepts it as the starting map.
        return new NBTTagCompound();
    }

    @Override
    public NBTBase createString(String value) {
        return NBTTagString.a(value);
    }

    @Override
    public DataResult<NBTBase> mergeToMap(NBTBase map, NBTBase key, NBTBase value) {
        // Wrong types give an error result rather than an exception, so codec callers see the
        // failure through DataResult.
        if (!(map instanceof NBTTagCompound))
            return DataResult.error("Not a compound: " + map);
        if (!(key instanceof NBTTagString))
            return DataResult.error("Key is not a string: " + key);

        final NBTTagCompound merged = ((NBTTagCompound) map).l();

        // The value is stored as given, with no check of its tag type.
        merged.a(((NBTTagString) key).k(), value);

        return DataResult.success(merged);
    }
}
