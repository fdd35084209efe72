// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a string NBT tag.
package net.minecraft.nbt;

import java.util.Optional;

public class NBTTagString extends NBTBase {

    private final String value;

    private NBTTagString(String value) {
        this.value = value;
    }

    public static NBTTagString a(String value) {
        return new NBTTagString(value);
    }

    /** The text of this tag. */
    public String k() {
        return value;
    }

    @Override
    public Optional<String> p_() {
        return Optional.of(value);
    }

    @Override
    public byte b() {
        return 8;
    }

    @Override
    public NBTTagString copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagString && ((NBTTagString) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return quote(value);
    }

    /**
     * Always wraps the text in double quotes and backslash-escapes every double quote. The server
     * switches to single quotes when a double quote comes first, so "a\"b" here is 'a"b' there.
     */
    static String quote(String text) {
        final StringBuilder sb = new StringBuilder("\"");

        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\');
            sb.append(c);
        }

        return sb.append('"').toString();
    }

    public static String asString(Object... args) {
        return null;
    }
    public static String s_(Object... args) {
        return null;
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
