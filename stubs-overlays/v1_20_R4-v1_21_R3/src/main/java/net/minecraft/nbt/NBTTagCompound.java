// Stand-in for the Minecraft server internals of 1.20 R4 to 1.21 R3 (net.minecraft, Spigot names), compile-only: a compound NBT tag; i() is a deep copy (the shared stand-in keeps the newest meanings).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class NBTTagCompound extends NBTBase {

    /**
     * Insertion order is kept, so e(), d() and toString() list keys in the order first added;
     * putting under an existing key keeps that key's place.
     */
    private final Map<String, NBTBase> tags = new LinkedHashMap<>();

    public NBTTagCompound() {
    }

    /** The names of the tags. */
    public Set<String> e() {
        return tags.keySet();
    }

    /** The names of the tags (older name). */
    public Set<String> d() {
        return tags.keySet();
    }

    /** A deep copy. */
    public NBTTagCompound i() {
        return l();
    }

    /** Whether there are no tags. */
    public boolean j() {
        return tags.isEmpty();
    }

    /** A deep copy. */
    public NBTTagCompound l() {
        final NBTTagCompound copy = new NBTTagCompound();

        for (Map.Entry<String, NBTBase> e : tags.entrySet())
            copy.tags.put(e.getKey(), e.getValue().copy());

        return copy;
    }

    @Override
    public NBTTagCompound copy() {
        return l();
    }

    /** The tag of that name, or null. */
    public NBTBase a(String key) {
        return tags.get(key);
    }

    /** Puts a tag; returns the one it replaced. */
    public NBTBase a(String key, NBTBase value) {
        return tags.put(key, value);
    }

    public void a(String key, byte value) {
        tags.put(key, NBTTagByte.a(value));
    }

    public void a(String key, short value) {
        tags.put(key, NBTTagShort.a(value));
    }

    public void a(String key, int value) {
        tags.put(key, NBTTagInt.a(value));
    }

    public void a(String key, long value) {
        tags.put(key, NBTTagLong.a(value));
    }

    public void a(String key, float value) {
        tags.put(key, NBTTagFloat.a(value));
    }

    public void a(String key, double value) {
        tags.put(key, NBTTagDouble.a(value));
    }

    public void a(String key, String value) {
        tags.put(key, NBTTagString.a(value));
    }

    public void a(String key, boolean value) {
        // A boolean is stored as a byte tag; e.g. "OnGround" holding true is read back as a
        // non-zero byte.
        tags.put(key, NBTTagByte.a(value));
    }

    /** Whether a tag of that name exists. */
    public boolean b(String key) {
        return tags.containsKey(key);
    }

    /** The compound of that name, if there is one. */
    public Optional<NBTTagCompound> m(String key) {
        final NBTBase tag = tags.get(key);

        // A tag of another type under that name yields empty, the same as no tag.
        return tag instanceof NBTTagCompound ? Optional.of((NBTTagCompound) tag) : Optional.empty();
    }

    /** The compound of that name, or an empty one. */
    public NBTTagCompound n(String key) {
        // The empty compound is new and not put into this one, so writes to it are lost.
        return m(key).orElseGet(NBTTagCompound::new);
    }

    /** Removes the tag of that name. */
    public void r(String key) {
        tags.remove(key);
    }

    @Override
    public byte b() {
        // 10 is the NBT type id of a compound.
        return 10;
    }

    @Override
    public boolean equals(Object o) {
        // Map equality ignores order: {a:1,b:2} equals {b:2,a:1}.
        return o instanceof NBTTagCompound && ((NBTTagCompound) o).tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");

        for (Map.Entry<String, NBTBase> e : tags.entrySet()) {
            if (sb.length() > 1)
                sb.append(',');

            final String key = e.getKey();

            // Keys of only letters, digits and ._+- are written bare; any other key is quoted,
            // e.g. a b as "a b".
            sb.append(key.matches("[A-Za-z0-9._+-]+") ? key : NBTTagString.quote(key)).append(':').append(e.getValue());
        }

        return sb.append('}').toString();
    }

    /**
     * These static methods ignore their arguments and return null or 0; e("x") and l() on an
     * instance pick the instance methods, because Java tries non-varargs overloads first.
     */
    public static java.util.Set<String> getKeys(Object... args) {
        return null;
    }
    public static <T> T get(Object... args) {
        return null;
    }
    public static <T> T set(Object... args) {
        return null;
    }
    public static <T> T setInt(Object... args) {
        return null;
    }
    public static <T> T remove(Object... args) {
        return null;
    }
    public static <T> T isEmpty(Object... args) {
        return null;
    }
    public static int f(Object... args) {
        return 0;
    }
    public static <T> T c(Object... args) {
        return null;
    }
    public static <T> T g(Object... args) {
        return null;
    }
    public static <T> T p(Object... args) {
        return null;
    }

    public static int e(Object... args) {
        return 0;
    }
    public static <T> T l(Object... args) {
        return null;
    }

    /** Whether a tag of that name exists (older name). */
    public boolean e(String key) {
        return tags.containsKey(key);
    }

    /** The tag of that name, or null (older name). */
    public NBTBase c(String key) {
        return tags.get(key);
    }

    /** The compound of that name, or an empty one (older name). */
    public NBTTagCompound p(String key) {
        return n(key);
    }

    /** Whether there are no tags (older name). */
    public boolean g() {
        return tags.isEmpty();
    }
}
