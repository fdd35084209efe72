// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a short NBT tag.
package net.minecraft.nbt;

public class NBTTagShort extends NBTBase {

    private final short value;

    private NBTTagShort(short value) {
        this.value = value;
    }

    /**
     * Always builds a new tag, while the server reuses cached tags for small values, so identity
     * comparisons can differ.
     */
    public static NBTTagShort a(short value) {
        return new NBTTagShort(value);
    }

    public short i() {
        return value;
    }

    @Override
    public byte b() {
        return 2;
    }

    @Override
    public NBTTagShort copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagShort && ((NBTTagShort) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return value + "s";
    }

    public static <T> T asShort(Object... args) {
        return null;
    }
    public static <T> T h(Object... args) {
        return null;
    }
    public static <T> T g(Object... args) {
        return null;
    }
}
