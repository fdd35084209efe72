// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): where an entity or block entity reads its data from.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.DynamicOpsNBT;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;

public class TagValueInput {

    private final NBTTagCompound tag;

    private TagValueInput(NBTTagCompound tag) {
        this.tag = tag;
    }

    /** An input over that data. */
    public static TagValueInput a(Object problemReporter, HolderLookup.a registries, NBTTagCompound tag) {
        // Reporter ignored; the server reports failed reads to it.
        return new TagValueInput(tag);
    }

    /** Reads a value with its codec. */
    public <T> Optional<T> a(String key, Codec<T> codec) {
        final NBTBase value = tag.a(key);

        return value == null ? Optional.empty() : codec.parse(DynamicOpsNBT.a, value).result();
    }

    public NBTTagCompound tag() {
        return tag;
    }
}
