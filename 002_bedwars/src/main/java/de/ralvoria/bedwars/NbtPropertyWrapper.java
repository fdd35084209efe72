/*
 * Turns a slime property map into bytes and back for the older slime plugin, whose NBT classes sit
 * in its internal flowpowered package. `toBytes` converts the map's compound tag into the
 * program's own `CompoundEntry` tree with `toGenericTag` and writes it through `DataOutput2`.
 * `fromBytes` reads such a tree with `DataInput2` and `CompoundEntry.read`, then rebuilds
 * flowpowered tags with `toFlowTag`. The casts in `toFlowTag` expect the same value classes that
 * `toGenericTag` creates. An empty byte array stands for no properties in both directions.
 */
package de.ralvoria.bedwars;

import com.grinderwolf.swm.api.world.properties.SlimePropertyMap;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.ByteArrayTag;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.ByteTag;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.CompoundMap;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.CompoundTag;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.DoubleTag;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.FloatTag;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.IntArrayTag;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.IntTag;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.LongArrayTag;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.LongTag;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.ShortArrayTag;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.ShortTag;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.StringTag;
import com.grinderwolf.swm.internal.com.flowpowered.nbt.Tag;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.stream.Collectors;

class NbtPropertyWrapper extends WorldDataHolder {

    public NbtPropertyWrapper(Object data){
        super(data);
    }

    @Override
    public boolean isSupported(Object data){
        return data instanceof SlimePropertyMap;
    }

    @Override
    public byte[] toBytes() throws IOException {
        // An absent value becomes zero bytes, which `fromBytes` turns back into `null`.
        if(!isPresent())
            return new byte[0];

        final CompoundEntry entry = toGenericTag(((SlimePropertyMap) get()).toCompound());
        final ByteArrayOutputStream out;

        // `out` is assigned inside the call so its bytes can be taken after `writeEntry` returns.
        entry.writeEntry(new DataOutput2(out = new ByteArrayOutputStream()));

        return out.toByteArray();
    }

    @Override
    public void fromBytes(byte[] bytes) throws IOException {
        if(bytes.length == 0){
            setValue(null);
            return;
        }

        final DataInput2 in = new DataInput2(new ByteArrayInputStream(bytes));
        // The root entry must convert to a compound tag, or this cast throws `ClassCastException`.
        final CompoundTag tag = (CompoundTag) toFlowTag(CompoundEntry.read(in));

        try{
            // When `fromCompound` does not exist in the plugin, the `NoSuchMethodError` branch
            // fills the map's `properties` field directly instead.
            setValue(SlimePropertyMap.fromCompound(tag));

        }catch(NoSuchMethodError e){
            // fromCompound is missing: fill the properties field directly
            try{
                final SlimePropertyMap map = new SlimePropertyMap();
                final Field field = ReflectionUtil.findField(SlimePropertyMap.class, "properties");

                // The compound's own value map becomes the field value.
                field.set(map, tag.getValue());
                setValue(map);

            }catch(Exception e1){
                // A reflection failure is printed and clears the holder rather than propagating,
                // so the caller sees no properties instead of an exception.
                e1.printStackTrace();
                setValue(null);
            }
        }
    }

    private static CompoundEntry toGenericTag(Tag<?> tag){
        // Dispatches on the simple class name rather than `instanceof`, so a tag class with any
        // other simple name falls to the default case and throws. For example, an `IntTag` named
        // `size` holding 5 becomes `CompoundEntry("size", IntTag2(5))`.
        switch(tag.getClass().getSimpleName()){
            case "ByteTag":
                return new CompoundEntry(tag.getName(), new ByteTag2(((ByteTag) tag).getValue()));

            case "ShortTag":
                return new CompoundEntry(tag.getName(), new NBTShortValue(((ShortTag) tag).getValue()));

            case "IntTag":
                return new CompoundEntry(tag.getName(), new IntTag2(((IntTag) tag).getValue()));

            case "LongTag":
                return new CompoundEntry(tag.getName(), new LongTagValue(((LongTag) tag).getValue()));

            case "FloatTag":
                return new CompoundEntry(tag.getName(), new FloatTag2(((FloatTag) tag).getValue()));

            case "DoubleTag":
                return new CompoundEntry(tag.getName(), new DoubleTag2(((DoubleTag) tag).getValue()));

            case "ByteArrayTag":
                return new CompoundEntry(tag.getName(), new ByteArrayTag2(((ByteArrayTag) tag).getValue()));

            case "StringTag":
                // String tags travel as `ItemIdTag` values, and `toFlowTag` turns them back into
                // `StringTag`.
                return new CompoundEntry(tag.getName(), new ItemIdTag(((StringTag) tag).getValue()));

            case "ListTag":
                // List tags have no counterpart in either converter, so a property map containing
                // one cannot be stored.
                throw new IllegalArgumentException("Unsupported tag " + tag.getClass().getName());

            case "CompoundTag":
                // Child tags are converted recursively, and each child entry keeps its own name.
                return new CompoundEntry(tag.getName(), new CompoundTag2(
                        ((CompoundTag) tag).getValue().values()
                                .stream()
                                .map(NbtPropertyWrapper::toGenericTag)
                                .collect(Collectors.toList())));

            case "IntArrayTag":
                return new CompoundEntry(tag.getName(), new IntArrayTag2(((IntArrayTag) tag).getValue()));

            case "LongArrayTag":
                return new CompoundEntry(tag.getName(), new LongArrayTagValue(((LongArrayTag) tag).getValue()));

            case "ShortArrayTag":
                return new CompoundEntry(tag.getName(), new ShortArrayTagValue(((ShortArrayTag) tag).getValue()));

            default:
                throw new IllegalArgumentException("Unsupported tag " + tag.getClass().getName());
        }
    }

    private static Tag<?> toFlowTag(CompoundEntry entry){
        // Each case casts the value to the class `toGenericTag` made for that kind, so a
        // mismatched entry throws `ClassCastException`.
        switch(entry.getValue().getType()){
            case BYTE:
                return new ByteTag(entry.getKey(), ((ByteTag2) entry.getValue()).getValue().byteValue());

            case SHORT:
                return new ShortTag(entry.getKey(), ((NBTShortValue) entry.getValue()).getValue().shortValue());

            case INTEGER:
                return new IntTag(entry.getKey(), ((IntTag2) entry.getValue()).getValue().intValue());

            case LONG:
                return new LongTag(entry.getKey(), ((LongTagValue) entry.getValue()).getValue().longValue());

            case FLOAT:
                return new FloatTag(entry.getKey(), ((FloatTag2) entry.getValue()).getValue().floatValue());

            case DOUBLE:
                return new DoubleTag(entry.getKey(), ((DoubleTag2) entry.getValue()).getValue().doubleValue());

            case ARRAY_BYTE:
                return new ByteArrayTag(entry.getKey(), ((ByteArrayTag2) entry.getValue()).getValue());

            case STRING:
                return new StringTag(entry.getKey(), ((ItemIdTag) entry.getValue()).getValue());

            case COLLECTION_FLAGS:
                // Children are rebuilt recursively and collected into a new `CompoundMap` under
                // this entry's key.
                return new CompoundTag(entry.getKey(),
                        new CompoundMap(((CompoundTag2) entry.getValue()).getValue().stream().map(NbtPropertyWrapper::toFlowTag).collect(Collectors.toList())));

            case ARRAY_INTEGER:
                return new IntArrayTag(entry.getKey(), ((IntArrayTag2) entry.getValue()).getValue());

            case ARRAY_LONG:
                return new LongArrayTag(entry.getKey(), ((LongArrayTagValue) entry.getValue()).getValue());

            case ARRAY_SHORT:
                return new ShortArrayTag(entry.getKey(), ((ShortArrayTagValue) entry.getValue()).getValue());
        }

        // Any type without a case ends here.
        throw new IllegalArgumentException("Unsupported tag " + entry.getValue().getType());
    }
}
