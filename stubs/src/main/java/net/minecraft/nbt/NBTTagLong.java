// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a long NBT tag.
package net.minecraft.nbt;

public class NBTTagLong extends NBTBase {

    private final long value;

    private NBTTagLong(long value) {
        this.value = value;
    }

    /**
     * Always builds a new tag, while the server reuses cached tags for small values, so identity
     * comparisons can differ.
     */
    public static NBTTagLong a(long value) {
        return new NBTTagLong(value);
    }

    public long g() {
        return value;
    }

    @Override
    public byte b() {
        return 4;
    }

    @Override
    public NBTTagLong copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagLong && ((NBTTagLong) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "L";
    }

    public static <T> T asLong(Object... args) {
        return null;
    }
    public static <T> T f(Object... args) {
        return null;
    }
    public static <T> T e(Object... args) {
        return null;
    }
}
