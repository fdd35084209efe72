// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): an int array NBT tag.
package net.minecraft.nbt;

import java.util.Arrays;

public class NBTTagIntArray extends NBTBase {

    private final int[] value;

    public NBTTagIntArray(int[] value) {
        this.value = value;
    }

    public int[] g() {
        return value;
    }

    @Override
    public byte b() {
        return 11;
    }

    @Override
    public NBTTagIntArray copy() {
        return new NBTTagIntArray(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagIntArray && Arrays.equals(((NBTTagIntArray) o).value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("[I;");

        for (int i = 0; i < value.length; i++)
            sb.append(i == 0 ? "" : ",").append(value[i]);

        return sb.append(']').toString();
    }

    /** The ints (1.17 name). */
    public int[] getInts() {
        return value;
    }

    /** The ints (1.18 - 1.19 name). */
    public int[] f() {
        return value;
    }
}
