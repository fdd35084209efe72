/*
 * Carries a SlimePropertyMap as a world-data value and turns it into bytes and back. Writing asks
 * the map for its compound tag by reflection, converts that tree of library tags into the plugin's
 * own CompoundEntry values and writes them with DataOutput2. Reading parses a CompoundEntry,
 * rebuilds the library tag tree and hands it to the map's static fromCompound. An empty byte array
 * stands for an absent value in both directions.
 */
package de.ralvoria.bedwars;

import com.grinderwolf.swm.api.world.properties.SlimePropertyMap;
import com.grinderwolf.swm.internal.nbt.ByteArrayTag;
import com.grinderwolf.swm.internal.nbt.ByteTag;
import com.grinderwolf.swm.internal.nbt.CompoundMap;
import com.grinderwolf.swm.internal.nbt.CompoundTag;
import com.grinderwolf.swm.internal.nbt.DoubleTag;
import com.grinderwolf.swm.internal.nbt.FloatTag;
import com.grinderwolf.swm.internal.nbt.IntArrayTag;
import com.grinderwolf.swm.internal.nbt.IntTag;
import com.grinderwolf.swm.internal.nbt.LongArrayTag;
import com.grinderwolf.swm.internal.nbt.LongTag;
import com.grinderwolf.swm.internal.nbt.ShortArrayTag;
import com.grinderwolf.swm.internal.nbt.ShortTag;
import com.grinderwolf.swm.internal.nbt.StringTag;
import com.grinderwolf.swm.internal.nbt.Tag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

class SlimePropertyMapData extends WorldDataHolder {

    public SlimePropertyMapData(final Object value) {
        super(value);
    }

    @Override
    public boolean isSupported(final Object value) {
        // Only SlimePropertyMap instances are accepted as the held value.
        return value instanceof SlimePropertyMap;
    }

    @Override
    public byte[] toBytes() throws IOException {
        // An absent value becomes zero bytes, which fromBytes turns back into null.
        if (!isPresent())
            return new byte[0];

        try {
            // toCompound is looked up by name at runtime; any reflective failure is rethrown as
            // IOException with the cause attached.
            final Tag<?> tag = (CompoundTag) SlimePropertyMap.class
                    .getMethod("toCompound")
                    .invoke(get());
            // An IllegalArgumentException from wrapTag is not reflective, so it leaves this method
            // without being wrapped.
            final CompoundEntry entry = wrapTag(tag);

            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            entry.writeEntry(new DataOutput2(stream));

            return stream.toByteArray();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void fromBytes(final byte[] bytes) throws IOException {
        if (bytes.length == 0) {
            setValue(null);
            return;
        }

        // The bytes must hold a single CompoundEntry whose value unwraps to a compound; otherwise
        // the cast to CompoundTag fails.
        final CompoundEntry entry = CompoundEntry.read(new DataInput2(new ByteArrayInputStream(bytes)));
        final CompoundTag tag = (CompoundTag) unwrapTag(entry);

        try {
            // fromCompound is static, so the receiver passed to invoke is null.
            setValue(
                    SlimePropertyMap.class
                            .getMethod("fromCompound", CompoundTag.class)
                            .invoke(null, tag));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static CompoundEntry wrapTag(final Tag<?> tag) {
        // Picks the conversion by the tag's simple class name, so a subclass with another name
        // falls to the default. Compounds recurse over their values, and each child's name becomes
        // its entry key. ListTag and any unlisted type raise IllegalArgumentException, so a map
        // holding a list cannot be serialized.
        switch (tag.getClass().getSimpleName()) {
            case "ByteTag": return new CompoundEntry(tag.getName(), new ByteTag2(((ByteTag) tag).getValue()));
            case "ShortTag": return new CompoundEntry(tag.getName(), new NBTShortValue(((ShortTag) tag).getValue()));
            case "IntTag": return new CompoundEntry(tag.getName(), new IntTag2(((IntTag) tag).getValue()));
            case "LongTag": return new CompoundEntry(tag.getName(), new LongTagValue(((LongTag) tag).getValue()));
            case "FloatTag": return new CompoundEntry(tag.getName(), new FloatTag2(((FloatTag) tag).getValue()));
            case "DoubleTag": return new CompoundEntry(tag.getName(), new DoubleTag2(((DoubleTag) tag).getValue()));
            case "ByteArrayTag": return new CompoundEntry(tag.getName(), new ByteArrayTag2(((ByteArrayTag) tag).getValue()));
            case "StringTag": return new CompoundEntry(tag.getName(), new ItemIdTag(((StringTag) tag).getValue()));
            case "CompoundTag": return new CompoundEntry(tag.getName(), new CompoundTag2(((CompoundTag) tag).getValue().values().stream().map(SlimePropertyMapData::wrapTag).collect(Collectors.toList())));
            case "IntArrayTag": return new CompoundEntry(tag.getName(), new IntArrayTag2(((IntArrayTag) tag).getValue()));
            case "LongArrayTag": return new CompoundEntry(tag.getName(), new LongArrayTagValue(((LongArrayTag) tag).getValue()));
            case "ShortArrayTag": return new CompoundEntry(tag.getName(), new ShortArrayTagValue(((ShortArrayTag) tag).getValue()));
            case "ListTag":
            default:
                throw new IllegalArgumentException("Unsupported tag " + tag.getClass().getName());
        }
    }

    private static Tag<?> unwrapTag(final CompoundEntry tag) {
        // Does the reverse of wrapTag and picks the library tag by the type of the entry's value.
        // Each case casts the value to the matching plugin class and narrows the boxed number; for
        // example, an INTEGER entry keyed "x" becomes an IntTag named "x". COLLECTION_FLAGS
        // entries are rebuilt recursively into a CompoundTag.
        switch (tag.getValue().getType()) {
            case BYTE: return new ByteTag(tag.getKey(), ((ByteTag2) tag.getValue()).getValue().byteValue());
            case SHORT: return new ShortTag(tag.getKey(), ((NBTShortValue) tag.getValue()).getValue().shortValue());
            case INTEGER: return new IntTag(tag.getKey(), ((IntTag2) tag.getValue()).getValue().intValue());
            case LONG: return new LongTag(tag.getKey(), ((LongTagValue) tag.getValue()).getValue().longValue());
            case FLOAT: return new FloatTag(tag.getKey(), ((FloatTag2) tag.getValue()).getValue().floatValue());
            case DOUBLE: return new DoubleTag(tag.getKey(), ((DoubleTag2) tag.getValue()).getValue().doubleValue());
            case ARRAY_BYTE: return new ByteArrayTag(tag.getKey(), ((ByteArrayTag2) tag.getValue()).getValue());
            case STRING: return new StringTag(tag.getKey(), ((ItemIdTag) tag.getValue()).getValue());
            case COLLECTION_FLAGS: return new CompoundTag(tag.getKey(), new CompoundMap(((Collection<CompoundEntry>) ((CompoundTag2) tag.getValue()).getValue()).stream().map(SlimePropertyMapData::unwrapTag).collect(Collectors.toList())));
            case ARRAY_INTEGER: return new IntArrayTag(tag.getKey(), ((IntArrayTag2) tag.getValue()).getValue());
            case ARRAY_LONG: return new LongArrayTag(tag.getKey(), ((LongArrayTagValue) tag.getValue()).getValue());
            case ARRAY_SHORT: return new ShortArrayTag(tag.getKey(), ((ShortArrayTagValue) tag.getValue()).getValue());
            default:
                throw new IllegalArgumentException("Unsupported tag " + tag.getValue().getType());
        }
    }
}
