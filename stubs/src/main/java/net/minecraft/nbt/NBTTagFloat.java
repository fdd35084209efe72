// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a float NBT tag.
package net.minecraft.nbt;

public class NBTTagFloat extends NBTBase {

    private final float value;

    private NBTTagFloat(float value) {
        this.value = value;
    }

    /**
     * Always builds a new tag, while the server reuses one shared tag for zero, so identity
     * comparisons can differ.
     */
    public static NBTTagFloat a(float value) {
        return new NBTTagFloat(value);
    }

    public float l() {
        return value;
    }

    @Override
    public byte b() {
        return 5;
    }

    @Override
    public NBTTagFloat copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagFloat && ((NBTTagFloat) o).value == value;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }

    public static <T> T asFloat(Object... args) {
        return null;
    }
    public static <T> T k(Object... args) {
        return null;
    }
    public static <T> T j(Object... args) {
        return null;
    }
}
