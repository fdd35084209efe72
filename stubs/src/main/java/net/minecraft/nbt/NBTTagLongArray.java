// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a long array NBT tag.
package net.minecraft.nbt;

import java.util.Arrays;

public class NBTTagLongArray extends NBTBase {

    private final long[] value;

    public NBTTagLongArray(long[] value) {
        this.value = value;
    }

    public long[] g() {
        return value;
    }

    @Override
    public byte b() {
        return 12;
    }

    @Override
    public NBTTagLongArray copy() {
        return new NBTTagLongArray(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagLongArray && Arrays.equals(((NBTTagLongArray) o).value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("[L;");

        for (int i = 0; i < value.length; i++)
            sb.append(i == 0 ? "" : ",").append(value[i]).append('L');

        return sb.append(']').toString();
    }

    public static <T> T getLongs(Object... args) {
        return null;
    }
    public static <T> T f(Object... args) {
        return null;
    }
}
