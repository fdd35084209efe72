// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): an int NBT tag.
package net.minecraft.nbt;

public class NBTTagInt extends NBTBase {

    private final int value;

    private NBTTagInt(int value) {
        this.value = value;
    }

    /**
     * Always builds a new tag, while the server reuses cached tags for small values, so identity
     * comparisons can differ.
     */
    public static NBTTagInt a(int value) {
        return new NBTTagInt(value);
    }

    public int h() {
        return value;
    }

    @Override
    public byte b() {
        return 3;
    }

    @Override
    public NBTTagInt copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagInt && ((NBTTagInt) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public static <T> T asInt(Object... args) {
        return null;
    }
    public static <T> T g(Object... args) {
        return null;
    }
    public static <T> T f(Object... args) {
        return null;
    }
}
