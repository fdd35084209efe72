// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the components of an item that differ from its defaults.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.resources.MinecraftKey;

/**
 * Only set components fit here, while the game's patch can also mark a component removed (!id).
 */
public class DataComponentPatch {

    public static final DataComponentPatch a = new DataComponentPatch(new LinkedHashMap<>());

    /** The components by id, as NBT. */
    private final Map<MinecraftKey, NBTBase> components;

    public DataComponentPatch(Map<MinecraftKey, NBTBase> components) {
        this.components = components;
    }

    public Map<MinecraftKey, NBTBase> components() {
        return components;
    }

    /** Whether there are none. */
    public boolean e() {
        return components.isEmpty();
    }

    public NBTTagCompound toTag() {
        final NBTTagCompound tag = new NBTTagCompound();

        for (Map.Entry<MinecraftKey, NBTBase> e : components.entrySet())
            tag.a(e.getKey().toString(), e.getValue().copy());

        return tag;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("[");

        for (Map.Entry<MinecraftKey, NBTBase> e : components.entrySet())
            sb.append(sb.length() > 1 ? "," : "").append(e.getKey()).append('=').append(e.getValue());

        return sb.append(']').toString();
    }
}
