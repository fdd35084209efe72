// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): where an entity or block entity writes its data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.DynamicOpsNBT;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;

public class TagValueOutput {

    private final NBTTagCompound tag = new NBTTagCompound();

    private TagValueOutput() {
    }

    /** A new, empty output. */
    public static TagValueOutput a(Object problemReporter, HolderLookup.a registries) {
        // Reporter ignored; the server reports failed writes to it.
        return new TagValueOutput();
    }

    /** Writes a value with its codec. */
    public <T> void a(String key, Codec<T> codec, T value) {
        codec.encodeStart(DynamicOpsNBT.a, value).result().ifPresent(encoded -> tag.a(key, (NBTBase) encoded));
    }

    /** The written data. */
    public NBTTagCompound b() {
        return tag;
    }
}
