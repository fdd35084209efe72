/*
 * Serializes a SlimePropertyMap to bytes and back for Slime builds whose NBT classes sit in the
 * shaded flowpowered package; SlimeWorldAdapter picks this codec when the internal nbt package is
 * missing. getBytes calls toCompound directly and converts each tag into the plugin's own tag
 * types, which write the bytes. setBytes reads those types back, rebuilds flowpowered tags and
 * turns the root compound into a property map, falling back to setting a private field when the
 * static factory does not exist.
 */
package de.ralvoria.bedwars;

import com.grinderwolf.swm.api.world.properties.SlimePropertyMap;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.CompoundTag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.stream.Collectors;

class ShadedPropertyMapCodec extends PropertyMapCodec {

    public ShadedPropertyMapCodec(Object value) {
        super(value);
    }

    @Override
    public boolean isSupported(Object value) {
        // Accepts only SlimePropertyMap instances, so null gives false.
        return value instanceof SlimePropertyMap;
    }

    @Override
    public byte[] getBytes() {
        // No value encodes as an empty array, which setBytes reads back as a null value.
        if (!this.isPresent())
            return new byte[0];

        // toCompound is linked directly here, unlike in the reflective codec, so a Slime build
        // without it fails at this call with a linkage error.
        final CompoundEntry namedTag = toNamedTag(((SlimePropertyMap) this.get()).toCompound());
        final ByteArrayOutputStream bOS = new ByteArrayOutputStream();

        namedTag.writeEntry(new DataOutput2(bOS));

        return bOS.toByteArray();
    }

    @Override
    public void setBytes(byte[] bytes) {
        // An empty array clears the value instead of being parsed.
        if (bytes.length == 0) {
            this.setValue(null);
            return;
        }

        // The root entry must rebuild into a CompoundTag, otherwise the cast throws
        // ClassCastException before the value changes.
        final CompoundTag nbt = (CompoundTag) fromNamedTag(CompoundEntry.read(new DataInput2(new ByteArrayInputStream(bytes))));

        try {
            // A Slime build lacking the static fromCompound raises NoSuchMethodError, an Error
            // rather than an Exception, so it needs its own catch to reach the fallback.
            this.setValue(SlimePropertyMap.fromCompound(nbt));
        } catch (NoSuchMethodError e) {
            try {
                // fromCompound is missing, so set the internal properties field directly
                final SlimePropertyMap propertyMap = new SlimePropertyMap();

                // nbt.getValue() is the root's CompoundMap and is stored as is, with no check of
                // its keys.
                ReflectionUtil.findField(SlimePropertyMap.class, "properties").set(propertyMap, nbt.getValue());
                this.setValue(propertyMap);
            } catch (Exception e2) {
                // Failures in the fallback are printed, not rethrown, and leave the codec empty,
                // so callers see an absent value rather than an exception.
                e2.printStackTrace();
                this.setValue(null);
            }
        }
    }

    private static CompoundEntry toNamedTag(com.grinderwolf.swm.internal.com.flowpowered.nbt.Tag<?> tag) {
        // Matching by simple class name lets each case cast to the flowpowered type; a tag class
        // with another name reaches default. The tag name becomes the entry key, so a DoubleTag
        // named radius holding 2.5 becomes CompoundEntry(radius, DoubleTag2(2.5)).
        switch (tag.getClass().getSimpleName()) {
            case "ByteTag": return new CompoundEntry(tag.getName(), new ByteTag2(((com.grinderwolf.swm.internal.com.flowpowered.nbt.ByteTag) tag).getValue()));
            case "ShortTag": return new CompoundEntry(tag.getName(), new NBTShortValue(((com.grinderwolf.swm.internal.com.flowpowered.nbt.ShortTag) tag).getValue()));
            case "IntTag": return new CompoundEntry(tag.getName(), new IntTag2(((com.grinderwolf.swm.internal.com.flowpowered.nbt.IntTag) tag).getValue()));
            case "LongTag": return new CompoundEntry(tag.getName(), new LongTagValue(((com.grinderwolf.swm.internal.com.flowpowered.nbt.LongTag) tag).getValue()));
            case "FloatTag": return new CompoundEntry(tag.getName(), new FloatTag2(((com.grinderwolf.swm.internal.com.flowpowered.nbt.FloatTag) tag).getValue()));
            case "DoubleTag": return new CompoundEntry(tag.getName(), new DoubleTag2(((com.grinderwolf.swm.internal.com.flowpowered.nbt.DoubleTag) tag).getValue()));
            case "ByteArrayTag": return new CompoundEntry(tag.getName(), new ByteArrayTag2(((com.grinderwolf.swm.internal.com.flowpowered.nbt.ByteArrayTag) tag).getValue()));
            // ItemIdTag maps to ItemIdTag, and fromNamedTag maps it back the same way, so the
            // round trip stays symmetric.
            case "StringTag": return new CompoundEntry(tag.getName(), new ItemIdTag(((com.grinderwolf.swm.internal.com.flowpowered.nbt.StringTag) tag).getValue()));
            // Compound children are converted one by one in the map's value order, each keeping
            // its own name, so nested compounds are handled by recursion.
            case "CompoundTag": return new CompoundEntry(tag.getName(), new CompoundTag2(((com.grinderwolf.swm.internal.com.flowpowered.nbt.CompoundTag) tag).getValue().values().stream().map(ShadedPropertyMapCodec::toNamedTag).collect(Collectors.toList())));
            case "IntArrayTag": return new CompoundEntry(tag.getName(), new IntArrayTag2(((com.grinderwolf.swm.internal.com.flowpowered.nbt.IntArrayTag) tag).getValue()));
            case "LongArrayTag": return new CompoundEntry(tag.getName(), new LongArrayTagValue(((com.grinderwolf.swm.internal.com.flowpowered.nbt.LongArrayTag) tag).getValue()));
            case "ShortArrayTag": return new CompoundEntry(tag.getName(), new ShortArrayTagValue(((com.grinderwolf.swm.internal.com.flowpowered.nbt.ShortArrayTag) tag).getValue()));
            default: throw new IllegalArgumentException("Unsupported tag " + tag.getClass().getName());
        }
    }

    private static com.grinderwolf.swm.internal.com.flowpowered.nbt.Tag<?> fromNamedTag(CompoundEntry namedTag) {
        // Each entry type maps back to the flowpowered class with the same role, and
        // COLLECTION_FLAGS rebuilds a compound by recursing over its children into a new
        // CompoundMap.
        switch (namedTag.getValue().getType()) {
            case BYTE: return new com.grinderwolf.swm.internal.com.flowpowered.nbt.ByteTag(namedTag.getKey(), ((ByteTag2) namedTag.getValue()).getValue());
            case SHORT: return new com.grinderwolf.swm.internal.com.flowpowered.nbt.ShortTag(namedTag.getKey(), ((NBTShortValue) namedTag.getValue()).getValue());
            case INTEGER: return new com.grinderwolf.swm.internal.com.flowpowered.nbt.IntTag(namedTag.getKey(), ((IntTag2) namedTag.getValue()).getValue());
            case LONG: return new com.grinderwolf.swm.internal.com.flowpowered.nbt.LongTag(namedTag.getKey(), ((LongTagValue) namedTag.getValue()).getValue());
            case FLOAT: return new com.grinderwolf.swm.internal.com.flowpowered.nbt.FloatTag(namedTag.getKey(), ((FloatTag2) namedTag.getValue()).getValue());
            case DOUBLE: return new com.grinderwolf.swm.internal.com.flowpowered.nbt.DoubleTag(namedTag.getKey(), ((DoubleTag2) namedTag.getValue()).getValue());
            case ARRAY_BYTE: return new com.grinderwolf.swm.internal.com.flowpowered.nbt.ByteArrayTag(namedTag.getKey(), ((ByteArrayTag2) namedTag.getValue()).getValue());
            case STRING: return new com.grinderwolf.swm.internal.com.flowpowered.nbt.StringTag(namedTag.getKey(), ((ItemIdTag) namedTag.getValue()).getValue());
            case COLLECTION_FLAGS: return new com.grinderwolf.swm.internal.com.flowpowered.nbt.CompoundTag(namedTag.getKey(), new com.grinderwolf.swm.internal.com.flowpowered.nbt.CompoundMap(((CompoundTag2) namedTag.getValue()).getValue().stream().map(ShadedPropertyMapCodec::fromNamedTag).collect(Collectors.toList())));
            case ARRAY_INTEGER: return new com.grinderwolf.swm.internal.com.flowpowered.nbt.IntArrayTag(namedTag.getKey(), ((IntArrayTag2) namedTag.getValue()).getValue());
            case ARRAY_LONG: return new com.grinderwolf.swm.internal.com.flowpowered.nbt.LongArrayTag(namedTag.getKey(), ((LongArrayTagValue) namedTag.getValue()).getValue());
            case ARRAY_SHORT: return new com.grinderwolf.swm.internal.com.flowpowered.nbt.ShortArrayTag(namedTag.getKey(), ((ShortArrayTagValue) namedTag.getValue()).getValue());
            // Unhandled types throw IllegalArgumentException, which leaves setBytes before any
            // value is set.
            default: throw new IllegalArgumentException("Unsupported tag " + namedTag.getValue().getType());
        }
    }
}
