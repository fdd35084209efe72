// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a byte NBT tag.
package net.minecraft.nbt;

public class NBTTagByte extends NBTBase {

    private final byte value;

    private NBTTagByte(byte value) {
        this.value = value;
    }

    /**
     * Builds a new tag on every call, while the server hands out shared cached byte tags, so
     * identity comparisons differ here.
     */
    public static NBTTagByte a(byte value) {
        return new NBTTagByte(value);
    }

    public static NBTTagByte a(boolean value) {
        return new NBTTagByte((byte) (value ? 1 : 0));
    }

    public byte j() {
        return value;
    }

    @Override
    public byte b() {
        return 1;
    }

    @Override
    public NBTTagByte copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagByte && ((NBTTagByte) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return value + "b";
    }

    public static <T> T asByte(Object... args) {
        return null;
    }
    public static <T> T i(Object... args) {
        return null;
    }
    public static <T> T h(Object... args) {
        return null;
    }
}
