// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): the parser of NBT text (SNBT).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DynamicOps;

public class MojangsonParser {

    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private MojangsonParser() {
    }

    /** A parser for that format (only NBT is known here). */
    public static MojangsonParser a(DynamicOps<?> ops) {
        // The ops are ignored and NBT tags are always built, whereas the game's parser builds
        // values in the format of the ops it gets.
        return new MojangsonParser();
    }

    /** Parses a compound written as SNBT. */
    public static NBTTagCompound a(String text) throws CommandSyntaxException {
        final StringReader reader = new StringReader(text);
        final NBTBase tag = new MojangsonParser().b(reader);

        reader.skipWhitespace();

        if (reader.canRead())
            throw new CommandSyntaxException("Unexpected trailing data at position " + reader.getCursor() + ": " + text);
        if (!(tag instanceof NBTTagCompound))
            throw new CommandSyntaxException("Expected a compound: " + text);

        return (NBTTagCompound) tag;
    }

    /** Parses one SNBT value at the reader's cursor. */
    public NBTBase b(StringReader reader) throws CommandSyntaxException {
        reader.skipWhitespace();

        if (!reader.canRead())
            throw new CommandSyntaxException("Expected a value at position " + reader.getCursor());

        final char c = reader.peek();

        if (c == '{')
            return readCompound(reader);
        if (c == '[')
            return readListOrArray(reader);
        if (c == '"' || c == '\'')
            return NBTTagString.a(reader.readQuotedString());

        final String token = reader.readUnquotedString();

        if (token.isEmpty())
            throw new CommandSyntaxException("Expected a value at position " + reader.getCursor());

        return typed(token);
    }

    private NBTTagCompound readCompound(StringReader reader) throws CommandSyntaxException {
        final NBTTagCompound compound = new NBTTagCompound();

        reader.expect('{');
        reader.skipWhitespace();

        while (reader.canRead() && reader.peek() != '}') {
            reader.skipWhitespace();

            final String key = reader.readString();

            if (key.isEmpty())
                throw new CommandSyntaxException("Expected a key at position " + reader.getCursor());

            reader.skipWhitespace();
            reader.expect(':');
            compound.a(key, b(reader));
            reader.skipWhitespace();

            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                reader.skipWhitespace();
            } else {
                break;
            }
        }

        reader.skipWhitespace();
        reader.expect('}');

        return compound;
    }

    private NBTBase readListOrArray(StringReader reader) throws CommandSyntaxException {
        reader.expect('[');
        reader.skipWhitespace();

        if (reader.canRead(2) && reader.peek(1) == ';' && "BIL".indexOf(reader.peek()) >= 0) {
            final char kind = reader.read();

            reader.skip();

            final List<NBTBase> items = readItems(reader);

            switch (kind) {
                case 'B': {
                    final byte[] bytes = new byte[items.size()];

                    // Any whole-number tag is narrowed here by a cast, so [B;300] stores the byte
                    // 44. The game's parser rejects an element that does not suit the array's
                    // type.
                    for (int i = 0; i < bytes.length; i++)
                        bytes[i] = (byte) number(items.get(i));

                    return new NBTTagByteArray(bytes);
                }
                case 'I': {
                    final int[] ints = new int[items.size()];

                    for (int i = 0; i < ints.length; i++)
                        ints[i] = (int) number(items.get(i));

                    return new NBTTagIntArray(ints);
                }
                default: {
                    final long[] longs = new long[items.size()];

                    for (int i = 0; i < longs.length; i++)
                        longs[i] = number(items.get(i));

                    return new NBTTagLongArray(longs);
                }
            }
        }

        final NBTTagList list = new NBTTagList();

        for (NBTBase item : readItems(reader))
            list.add(item);

        return list;
    }

    private List<NBTBase> readItems(StringReader reader) throws CommandSyntaxException {
        final List<NBTBase> items = new ArrayList<>();

        reader.skipWhitespace();

        while (reader.canRead() && reader.peek() != ']') {
            items.add(b(reader));
            reader.skipWhitespace();

            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                reader.skipWhitespace();
            } else {
                break;
            }
        }

        reader.expect(']');

        return items;
    }

    private static long number(NBTBase tag) throws CommandSyntaxException {
        if (tag instanceof NBTTagByte)
            return ((NBTTagByte) tag).j();
        if (tag instanceof NBTTagShort)
            return ((NBTTagShort) tag).i();
        if (tag instanceof NBTTagInt)
            return ((NBTTagInt) tag).h();
        if (tag instanceof NBTTagLong)
            return ((NBTTagLong) tag).g();

        throw new CommandSyntaxException("Expected a whole number in an array: " + tag);
    }

    private static NBTBase typed(String token) {
        try {
            if (FLOAT.matcher(token).matches())
                return NBTTagFloat.a(Float.parseFloat(token.substring(0, token.length() - 1)));
            if (BYTE.matcher(token).matches())
                return NBTTagByte.a(Byte.parseByte(token.substring(0, token.length() - 1)));
            if (LONG.matcher(token).matches())
                return NBTTagLong.a(Long.parseLong(token.substring(0, token.length() - 1)));
            if (SHORT.matcher(token).matches())
                return NBTTagShort.a(Short.parseShort(token.substring(0, token.length() - 1)));
            if (INT.matcher(token).matches())
                return NBTTagInt.a(Integer.parseInt(token));
            if (DOUBLE.matcher(token).matches())
                return NBTTagDouble.a(Double.parseDouble(token.substring(0, token.length() - 1)));
            if (DOUBLE_PLAIN.matcher(token).matches())
                return NBTTagDouble.a(Double.parseDouble(token));
            if (token.equalsIgnoreCase("true"))
                return NBTTagByte.a(true);
            if (token.equalsIgnoreCase("false"))
                return NBTTagByte.a(false);
        } catch (NumberFormatException ignored) {
            // out of range: kept as text
        }

        return NBTTagString.a(token);
    }

    public static <T> T parse(Object... args) throws CommandSyntaxException {
        return null;
    }
}
