// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a namespaced id (e.g. minecraft:stone).
package net.minecraft.resources;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class MinecraftKey implements Comparable<MinecraftKey> {

    private final String namespace;
    private final String path;

    public MinecraftKey(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses "namespace:path". */
    public MinecraftKey(String id) {
        this(a(id).namespace, a(id).path);
    }

    /** Parses "namespace:path" ("minecraft" when no namespace is given). */
    public static MinecraftKey a(String id) {
        final int colon = id.indexOf(':');

        // Neither part is validated here, while the real class throws on characters it disallows,
        // such as uppercase letters or a colon in the path.
        return colon < 0 ? new MinecraftKey("minecraft", id) : new MinecraftKey(colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1));
    }

    public static MinecraftKey a(String namespace, String path) {
        return new MinecraftKey(namespace, path);
    }

    /** Reads an id at the reader's cursor. */
    public static MinecraftKey a(StringReader reader) throws CommandSyntaxException {
        final int start = reader.getCursor();

        while (reader.canRead() && isAllowed(reader.peek()))
            reader.skip();

        final String id = reader.getString().substring(start, reader.getCursor());

        if (id.isEmpty())
            throw new CommandSyntaxException("Expected an id at position " + start);

        return a(id);
    }

    private static boolean isAllowed(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    /** The path. */
    public String a() {
        return path;
    }

    /** The namespace. */
    public String b() {
        return namespace;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MinecraftKey && ((MinecraftKey) o).namespace.equals(namespace) && ((MinecraftKey) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(MinecraftKey o) {
        // The real class orders by path first and then by namespace, but comparing the joined
        // strings orders by namespace first.
        return toString().compareTo(o.toString());
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    public static <T> T getKey(Object... args) {
        return null;
    }
}
