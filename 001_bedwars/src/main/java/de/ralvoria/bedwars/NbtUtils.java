/*
 * Bridges the server's internal NBT, item, registry and packet classes and the plugin's own Tag
 * types. wrapTag and toNbtTag convert between the two tag trees, recursing into lists and
 * compounds, and readTag and unwrapTag add an unchecked cast for the caller. Item stacks go
 * through the ItemStack.b codec, using ops built from the given provider and DynamicOpsNBT.a, and
 * extractResult unwraps every codec result by reflection. The other helpers do single lookups or
 * build named-sound packets without sending them.
 */
package de.ralvoria.bedwars;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.DynamicOpsNBT;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.nbt.NBTTagLongArray;
import net.minecraft.nbt.NBTTagShort;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutNamedSoundEffect;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.sounds.SoundCategory;
import net.minecraft.sounds.SoundEffect;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.block.state.properties.IBlockState;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.craftbukkit.v1_21_R5.CraftSound;

class NbtUtils {

    /**
     * The compiler does not check that value belongs to property; the caller must make sure it
     * does.
     */
    static <T extends Comparable<T>> String getPropertyValueName(IBlockState<T> property, Comparable<?> value) {
        return property.b((T) value);
    }

    /**
     * Takes property and value as Object so callers need no generics. The casts are unchecked, so
     * a mismatched pair is not caught here.
     */
    static <T extends Comparable<T>, V extends T> IBlockData withProperty(IBlockData blockData, Object property, Object value) {
        return blockData.b((IBlockState<T>) property, (T) value);
    }

    /**
     * Recursively copies every key of fresh into stored, mutating stored. Keys only present in
     * stored are kept; non-compound values from fresh overwrite whatever stored held under that
     * key.
     */
    static void mergeCompound(NBTTagCompound fresh, NBTTagCompound stored) {
        for (String key : fresh.e()) {
            final NBTBase tag = fresh.a(key);

            // compound
            if (tag.b() == 10) {
                final NBTTagCompound freshSubcompound = (NBTTagCompound) tag;
                final Optional<NBTTagCompound> optionalOld = stored.m(key);

                // When stored has nothing under the key, or j() holds for its compound, the fresh
                // subcompound is handed to stored.a as is. Otherwise the merge recurses, so keys
                // held only by stored's nested compound are kept.
                if (!optionalOld.isPresent() || optionalOld.get().j())
                    stored.a(key, freshSubcompound);
                else {
                    NbtUtils.mergeCompound(freshSubcompound, optionalOld.get());
                }
            }
            // other value
            else
                stored.a(key, tag);
        }
    }

    static NBTBase encodeItemStackWithPrefix(HolderLookup.a provider, ItemStack stack, NBTBase prefix) {
        // Rejects any stack for which f() holds before encoding. The prefix is passed to encode
        // along with the NBT ops, and an empty codec result becomes an IllegalStateException.
        if (stack.f())
            throw new IllegalStateException("Cannot encode empty ItemStack");

        return NbtUtils.<NBTBase>extractResult(ItemStack.b.encode(stack, provider.a(DynamicOpsNBT.a), prefix))
                .orElseThrow(() -> new IllegalStateException("Failed to encode ItemStack to NBT"));
    }

    static NBTBase encodeItemStack(HolderLookup.a provider, ItemStack stack) {
        if (stack.f())
            throw new IllegalStateException("Cannot encode empty ItemStack");

        // Same as the prefixed form, but it uses encodeStart, so no prefix is supplied.
        return NbtUtils.<NBTBase>extractResult(ItemStack.b.encodeStart(provider.a(DynamicOpsNBT.a), stack))
                .orElseThrow(() -> new IllegalStateException("Failed to encode ItemStack to NBT"));
    }

    static Optional<ItemStack> decodeItemStack(HolderLookup.a provider, NBTBase tag) {
        // Unlike the encoders, this does not turn an empty result into an exception; the caller
        // receives the empty Optional.
        return NbtUtils.extractResult(ItemStack.b.parse(provider.a(DynamicOpsNBT.a), tag));
    }

    // calls DataResult#result() reflectively
    @SuppressWarnings("unchecked")
    private static <T> Optional<T> extractResult(Object dataResult) {
        try {
            // getMethod finds only public methods. A missing method, a failure inside result(), or
            // a return value that is not an Optional all end in the RuntimeException below, while
            // the element type T stays unchecked.
            return (Optional<T>) dataResult.getClass().getMethod("result").invoke(dataResult);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get result from DataResult", e);
        }
    }

    static PlayerConnection getPlayerConnection(EntityPlayer player) {
        return player.g;
    }

    static MinecraftKey getBlockKey(Block block) {
        return BuiltInRegistries.e.b(block);
    }

    static EntityTypes<?> getEntityTypeByKey(String key) {
        return BuiltInRegistries.f.c(MinecraftKey.a(key)).get().a();
    }

    /**
     * Only the location's x, y and z reach the packet; its world is not used, and the packet is
     * returned for the caller to send.
     */
    static Packet<?> createSoundPacket(Location location, Sound sound, float volume, float pitch, long seed) {
        return new PacketPlayOutNamedSoundEffect(
                CraftSound.bukkitToMinecraftHolder(sound),
                SoundCategory.a,
                location.getX(),
                location.getY(),
                location.getZ(),
                volume,
                pitch,
                seed
        );
    }

    static Packet<?> createSoundPacketByName(Location location, String keyRaw, float volume, float pitch, long seed) {
        // Takes the sound as a key string rather than a Bukkit Sound, building the holder from
        // MinecraftKey.a(keyRaw) through SoundEffect.a and Holder.a; otherwise it matches
        // createSoundPacket.
        return new PacketPlayOutNamedSoundEffect(
                Holder.a(SoundEffect.a(MinecraftKey.a(keyRaw))),
                SoundCategory.a,
                location.getX(),
                location.getY(),
                location.getZ(),
                volume,
                pitch,
                seed
        );
    }

    @SuppressWarnings("unchecked")
    static <T extends Tag<?>> T readTag(NBTBase tag) {
        // The cast to T is unchecked, so asking for the wrong Tag subtype fails with a
        // ClassCastException where the caller uses the result. Null comes back for tags that
        // wrapTag does not handle.
        return (T) wrapTag(tag);
    }

    static Tag<?> wrapTag(NBTBase tag) {
        // Each case casts tag to the NBT class its branch expects and copies the value into the
        // matching plugin Tag. Any value of b() without a case falls out of the switch and returns
        // null.
        switch (tag.b()) {
            case 1: {
                return new ByteTag2(((NBTTagByte) tag).j());
            }
            case 2: {
                return new NBTShortValue(((NBTTagShort) tag).i());
            }
            case 3: {
                return new IntTag2(((NBTTagInt) tag).h());
            }
            case 4: {
                return new LongTagValue(((NBTTagLong) tag).g());
            }
            case 5: {
                return new FloatTag2(((NBTTagFloat) tag).l());
            }
            case 6: {
                return new DoubleTag2(((NBTTagDouble) tag).k());
            }
            case 7: {
                return new ByteArrayTag2(((NBTTagByteArray) tag).e());
            }
            case 8: {
                return new ItemIdTag(tag.p_().get());
            }
            case 9: {
                final NBTTagList list = (NBTTagList) tag;
                final ListTag listTag = new ListTag(new ArrayList<>(list.size()));

                for (int i = 0; i < list.size(); i++) {
                    final Tag<?> value = readTag(list.c(i));

                    // Children that wrap to null are dropped, so a list holding only unsupported
                    // tags comes back as an empty ListTag.
                    if (value != null)
                        listTag.getValue().add(value);
                }

                return listTag;
            }
            case 10: {
                final NBTTagCompound cTag = (NBTTagCompound) tag;
                final CompoundTag2 cValue = new CompoundTag2(new ArrayList<>(cTag.i()));

                for (String entryKey : cTag.e()) {
                    final Tag<?> value = NbtUtils.readTag(cTag.a(entryKey));

                    // Entries that wrap to null are skipped, so the CompoundTag2 can hold fewer
                    // entries than the source compound.
                    if (value != null)
                        cValue.getValue().add(new CompoundEntry(entryKey, value));
                }

                return cValue;
            }
            case 11: {
                return new IntArrayTag2(((NBTTagIntArray) tag).g());
            }
            case 12: {
                return new LongArrayTagValue(((NBTTagLongArray) tag).g());
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends NBTBase> T unwrapTag(Tag<?> tag) {
        // Same unchecked cast as readTag; a Tag whose type toNbtTag does not handle yields null.
        return (T) toNbtTag(tag);
    }

    static NBTBase toNbtTag(Tag<?> tag) {
        // Maps each plugin tag type back to an NBT object, but the round trip is not symmetric.
        // For example, a true BooleanTag becomes a byte 1, which wrapTag later reads back as a
        // ByteTag2 holding 1.
        switch (tag.getType()) {

            case BYTE:
                return NBTTagByte.a(((ByteTag2) tag).getValue().byteValue());
            case SHORT:
                return NBTTagShort.a(((NBTShortValue) tag).getValue().shortValue());
            case INTEGER:
                return NBTTagInt.a(((IntTag2) tag).getValue().intValue());
            case LONG:
                return NBTTagLong.a(((LongTagValue) tag).getValue().longValue());
            case FLOAT:
                return NBTTagFloat.a(((FloatTag2) tag).getValue().floatValue());
            case DOUBLE:
                return NBTTagDouble.a(((DoubleTag2) tag).getValue().doubleValue());

            case ARRAY_BYTE:
                return new NBTTagByteArray(((ByteArrayTag2) tag).getValue());
            case STRING:
                // STRING is read as ItemIdTag, the class that wrapTag creates for every string
                // tag.
                return NBTTagString.a(((ItemIdTag) tag).getValue());

            case BOOLEAN:
                return NBTTagByte.a((byte) (((BooleanTag) tag).getValue() ? 1 : 0));

            case COLLECTION: {
                final ListTag listTag = (ListTag) tag;
                final NBTTagList list = new NBTTagList();

                for (Tag<?> value : listTag.getValue()) {
                    final NBTBase child = NbtUtils.unwrapTag(value);

                    // Null children, which come from types this switch does not cover, are left
                    // out, just as wrapTag leaves them out.
                    if (child != null)
                        list.add(child);
                }

                return list;
            }

            case COLLECTION_FLAGS: {
                final CompoundTag2 cTag = (CompoundTag2) tag;
                final NBTTagCompound cValue = new NBTTagCompound();

                for (CompoundEntry entry : cTag.getValue()) {
                    final NBTBase child = NbtUtils.unwrapTag(entry.getValue());

                    if (child != null)
                        cValue.a(entry.getKey(), child);
                }

                return cValue;
            }

            case ARRAY_INTEGER:
                return new NBTTagIntArray(((IntArrayTag2) tag).getValue());
            case ARRAY_LONG:
                return new NBTTagLongArray(((LongArrayTagValue) tag).getValue());

            default:
                break;
        }

        return null;
    }

}
