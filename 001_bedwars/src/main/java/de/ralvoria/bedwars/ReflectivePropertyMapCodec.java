/*
 * Turns a SlimePropertyMap into bytes and back by translating between the Slime library's internal
 * NBT tags and the plugin's own tag types, whose CompoundEntry.writeEntry and CompoundEntry.read
 * do the byte encoding. toCompound and fromCompound are looked up by name at run time, and
 * reflection failures are rethrown as IOException through SneakyThrows. SlimeWorldAdapter uses
 * this codec when the internal nbt CompoundTag class can be loaded.
 */
package de.ralvoria.bedwars;

import com.grinderwolf.swm.api.world.properties.SlimePropertyMap;
import com.grinderwolf.swm.internal.nbt.CompoundTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

class ReflectivePropertyMapCodec extends PropertyMapCodec {

    public ReflectivePropertyMapCodec(Object value) {
        super(value);
    }

    @Override
    public boolean isSupported(Object value) {
        // Only SlimePropertyMap instances pass; null and any other type give false.
        return value instanceof SlimePropertyMap;
    }

    @Override
    @SneakyThrows
    public byte[] getBytes() {
        // An absent value encodes as an empty array, and setBytes turns an empty array back into a
        // null value, so absence survives the round trip.
        if (!this.isPresent())
            return new byte[0];

        try {
            // Only reflective failures are wrapped; a ClassCastException from the cast to
            // CompoundTag is not.
            final Object nbt = SlimePropertyMap.class.getMethod("toCompound").invoke(this.get());
            final CompoundEntry namedTag = toNamedTag((CompoundTag) nbt);
            final ByteArrayOutputStream bOS = new ByteArrayOutputStream();

            namedTag.writeEntry(new DataOutput2(bOS));

            return bOS.toByteArray();
        } catch (ReflectiveOperationException e) {
            // IOException is checked, yet SneakyThrows lets it leave this method without a throws
            // clause.
            throw new IOException(e);
        }
    }

    @Override
    @SneakyThrows
    public void setBytes(byte[] bytes) {
        // A zero-length input clears the value without parsing.
        if (bytes.length == 0) {
            this.setValue(null);
            return;
        }

        // The outermost entry must convert to a compound, or the cast throws ClassCastException
        // before any value is set.
        final CompoundTag nbt = (CompoundTag) fromNamedTag(CompoundEntry.read(new DataInput2(new ByteArrayInputStream(bytes))));

        try {
            // fromCompound is static, so invoke gets null as its receiver.
            this.setValue(SlimePropertyMap.class.getMethod("fromCompound", CompoundTag.class).invoke(null, nbt));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static CompoundEntry toNamedTag(com.grinderwolf.swm.internal.nbt.Tag<?> tag) {
        // Dispatch is by simple class name, so only classes with exactly these names match and
        // others reach default. Each entry keeps the tag's name as its key; for example an IntTag
        // named size with value 5 becomes CompoundEntry(size, IntTag2(5)).
        switch (tag.getClass().getSimpleName()) {
            case "ByteTag": return new CompoundEntry(tag.getName(), new ByteTag2(((com.grinderwolf.swm.internal.nbt.ByteTag) tag).getValue()));
            case "ShortTag": return new CompoundEntry(tag.getName(), new NBTShortValue(((com.grinderwolf.swm.internal.nbt.ShortTag) tag).getValue()));
            case "IntTag": return new CompoundEntry(tag.getName(), new IntTag2(((com.grinderwolf.swm.internal.nbt.IntTag) tag).getValue()));
            case "LongTag": return new CompoundEntry(tag.getName(), new LongTagValue(((com.grinderwolf.swm.internal.nbt.LongTag) tag).getValue()));
            case "FloatTag": return new CompoundEntry(tag.getName(), new FloatTag2(((com.grinderwolf.swm.internal.nbt.FloatTag) tag).getValue()));
            case "DoubleTag": return new CompoundEntry(tag.getName(), new DoubleTag2(((com.grinderwolf.swm.internal.nbt.DoubleTag) tag).getValue()));
            case "ByteArrayTag": return new CompoundEntry(tag.getName(), new ByteArrayTag2(((com.grinderwolf.swm.internal.nbt.ByteArrayTag) tag).getValue()));
            case "StringTag": return new CompoundEntry(tag.getName(), new ItemIdTag(((com.grinderwolf.swm.internal.nbt.StringTag) tag).getValue()));
            // Children are converted recursively in the map's value iteration order, each keyed by
            // its own tag name.
            case "CompoundTag": return new CompoundEntry(tag.getName(), new CompoundTag2(((com.grinderwolf.swm.internal.nbt.CompoundTag) tag).getValue().values().stream().map(ReflectivePropertyMapCodec::toNamedTag).collect(Collectors.toList())));
            case "IntArrayTag": return new CompoundEntry(tag.getName(), new IntArrayTag2(((com.grinderwolf.swm.internal.nbt.IntArrayTag) tag).getValue()));
            case "LongArrayTag": return new CompoundEntry(tag.getName(), new LongArrayTagValue(((com.grinderwolf.swm.internal.nbt.LongArrayTag) tag).getValue()));
            case "ShortArrayTag": return new CompoundEntry(tag.getName(), new ShortArrayTagValue(((com.grinderwolf.swm.internal.nbt.ShortArrayTag) tag).getValue()));
            default: throw new IllegalArgumentException("Unsupported tag " + tag.getClass().getName());
        }
    }

    private static com.grinderwolf.swm.internal.nbt.Tag<?> fromNamedTag(CompoundEntry namedTag) {
        // The reverse direction switches on the entry's type enum instead of class names;
        // COLLECTION_FLAGS is the case that rebuilds a compound, recursing through the child list
        // into a new CompoundMap.
        switch (namedTag.getValue().getType()) {
            case BYTE: return new com.grinderwolf.swm.internal.nbt.ByteTag(namedTag.getKey(), ((ByteTag2) namedTag.getValue()).getValue());
            case SHORT: return new com.grinderwolf.swm.internal.nbt.ShortTag(namedTag.getKey(), ((NBTShortValue) namedTag.getValue()).getValue());
            case INTEGER: return new com.grinderwolf.swm.internal.nbt.IntTag(namedTag.getKey(), ((IntTag2) namedTag.getValue()).getValue());
            case LONG: return new com.grinderwolf.swm.internal.nbt.LongTag(namedTag.getKey(), ((LongTagValue) namedTag.getValue()).getValue());
            case FLOAT: return new com.grinderwolf.swm.internal.nbt.FloatTag(namedTag.getKey(), ((FloatTag2) namedTag.getValue()).getValue());
            case DOUBLE: return new com.grinderwolf.swm.internal.nbt.DoubleTag(namedTag.getKey(), ((DoubleTag2) namedTag.getValue()).getValue());
            case ARRAY_BYTE: return new com.grinderwolf.swm.internal.nbt.ByteArrayTag(namedTag.getKey(), ((ByteArrayTag2) namedTag.getValue()).getValue());
            case STRING: return new com.grinderwolf.swm.internal.nbt.StringTag(namedTag.getKey(), ((ItemIdTag) namedTag.getValue()).getValue());
            case COLLECTION_FLAGS: return new com.grinderwolf.swm.internal.nbt.CompoundTag(namedTag.getKey(), new com.grinderwolf.swm.internal.nbt.CompoundMap(((CompoundTag2) namedTag.getValue()).getValue().stream().map(ReflectivePropertyMapCodec::fromNamedTag).collect(Collectors.toList())));
            case ARRAY_INTEGER: return new com.grinderwolf.swm.internal.nbt.IntArrayTag(namedTag.getKey(), ((IntArrayTag2) namedTag.getValue()).getValue());
            case ARRAY_LONG: return new com.grinderwolf.swm.internal.nbt.LongArrayTag(namedTag.getKey(), ((LongArrayTagValue) namedTag.getValue()).getValue());
            case ARRAY_SHORT: return new com.grinderwolf.swm.internal.nbt.ShortArrayTag(namedTag.getKey(), ((ShortArrayTagValue) namedTag.getValue()).getValue());
            // Any type without a case throws IllegalArgumentException, which propagates out of
            // setBytes.
            default: throw new IllegalArgumentException("Unsupported tag " + namedTag.getValue().getType());
        }
    }
}
