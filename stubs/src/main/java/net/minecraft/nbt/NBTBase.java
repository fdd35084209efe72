// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): an NBT tag.
package net.minecraft.nbt;

import java.util.Optional;

public abstract class NBTBase {

    /** The tag type id (1 byte ... 12 long array). */
    public abstract byte b();

    /** A copy of this tag. */
    public abstract NBTBase copy();

    /** The text of a string tag; empty for others. */
    public Optional<String> p_() {
        return Optional.empty();
    }

    /** This tag as SNBT text. */
    public abstract String toString();

    public static byte getTypeId(Object... args) {
        return 0;
    }
    public static String asString(Object... args) {
        return null;
    }
    public static String s_(Object... args) {
        return null;
    }
    public static byte a(Object... args) {
        return 0;
    }
    public static String e_(Object... args) {
        return null;
    }
    public static String f_(Object... args) {
        return null;
    }
    public static String u_(Object... args) {
        return null;
    }
    public static String r_(Object... args) {
        return null;
    }
    public static String t_(Object... args) {
        return null;
    }
    public static String m_(Object... args) {
        return null;
    }
}
