// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a list NBT tag.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class NBTTagList extends NBTBase {

    private final List<NBTBase> values = new ArrayList<>();

    public NBTTagList() {
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public boolean add(NBTBase tag) {
        return values.add(tag);
    }

    /** The tag at that index. */
    public NBTBase c(int index) {
        return values.get(index);
    }

    @Override
    public byte b() {
        return 9;
    }

    @Override
    public NBTTagList copy() {
        final NBTTagList copy = new NBTTagList();

        for (NBTBase value : values)
            copy.add(value.copy());

        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagList && ((NBTTagList) o).values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("[");

        for (int i = 0; i < values.size(); i++)
            sb.append(i == 0 ? "" : ",").append(values.get(i));

        return sb.append(']').toString();
    }

    public static <T> T get(Object... args) {
        return null;
    }
    public static <T> T k(Object... args) {
        return null;
    }
}
