// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a double NBT tag.
package net.minecraft.nbt;

public class NBTTagDouble extends NBTBase {

    private final double value;

    private NBTTagDouble(double value) {
        this.value = value;
    }

    /**
     * Always builds a new tag, while the server reuses one shared tag for zero, so identity
     * comparisons can differ.
     */
    public static NBTTagDouble a(double value) {
        return new NBTTagDouble(value);
    }

    public double k() {
        return value;
    }

    @Override
    public byte b() {
        return 6;
    }

    @Override
    public NBTTagDouble copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagDouble && ((NBTTagDouble) o).value == value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }

    public static <T> T asDouble(Object... args) {
        return null;
    }
    public static <T> T j(Object... args) {
        return null;
    }
    public static <T> T i(Object... args) {
        return null;
    }
}
