// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a byte array NBT tag.
package net.minecraft.nbt;

import java.util.Arrays;

public class NBTTagByteArray extends NBTBase {

    private final byte[] value;

    public NBTTagByteArray(byte[] value) {
        this.value = value;
    }

    public byte[] d() {
        return value;
    }

    public byte[] e() {
        return value;
    }

    @Override
    public byte b() {
        return 7;
    }

    @Override
    public NBTTagByteArray copy() {
        return new NBTTagByteArray(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagByteArray && Arrays.equals(((NBTTagByteArray) o).value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("[B;");

        for (int i = 0; i < value.length; i++)
            sb.append(i == 0 ? "" : ",").append(value[i]).append('B');

        return sb.append(']').toString();
    }

    public static <T> T getBytes(Object... args) {
        return null;
    }
}
