/*
 * Adapts server-side values for callers that use a plain tag model and Bukkit types. wrapNbt maps
 * NBT by its numeric tag type onto the plain wrappers, such as ByteTag2, ListTag and CompoundTag2.
 * toNbt maps those wrappers back by their getType value, and both recurse through lists and
 * compounds. mergeNbt overlays one compound onto another, and the remaining helpers build sound
 * packets, read registry entries and pass generic block-state values through unchecked casts.
 */
package de.ralvoria.bedwars;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.block.state.properties.IBlockState;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.craftbukkit.v1_21_R4.CraftSound;

class NbtValueConverter {
    
    /**
     * The unchecked cast lets callers holding a wildcard property and value call state.b; a value
     * of the wrong type is not caught here.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static <T extends Comparable<T>> String propertyValueName(final IBlockState<T> state, final Comparable<?> comparable) {
        return state.b((T) comparable);
    }

    /**
     * Raw casts let a property and value typed as Object reach data.b, so any type mismatch shows
     * up only inside that call.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static <T extends Comparable<T>, V extends T> IBlockData withStateValue(final IBlockData data, final Object property, final Object propertyValue) {
        return (IBlockData) data.b((IBlockState) property, (V) propertyValue);
    }

    /**
     * Overlays from onto into recursively. Non-compound values from from overwrite whatever into
     * holds under that key. A compound value is merged key by key when into has a compound there
     * for which j() is false; otherwise the compound is placed as is. For example, from {a:{x:1}}
     * into {a:{y:2}} gives {a:{y:2,x:1}} when j() is false for {y:2}.
     */
    static void mergeNbt(final NBTTagCompound from, final NBTTagCompound into) {
        for (final String key : from.e()) {
            final NBTBase fromValue = from.a(key);
            // Type code 10 is the NBT compound tag, matching the cast below.
            if (fromValue.b() == 10) {
                final NBTTagCompound fromCompound = (NBTTagCompound) fromValue;

                final Optional<NBTTagCompound> subOpt = into.m(key);

                if (subOpt.isPresent() && !subOpt.get().j()) {
                    mergeNbt(fromCompound, subOpt.get());
                } else {
                    into.a(key, fromCompound);
                }
            } else {
                into.a(key, fromValue);
            }
        }
    }

    static PlayerConnection getConnection(final EntityPlayer player) {
        return player.f;
    }

    static MinecraftKey getBlockKey(final Block block) {
        return BuiltInRegistries.e.b(block);
    }

    static EntityTypes<?> getEntityType(final String id) {
        return BuiltInRegistries.f.c(MinecraftKey.a(id))
            .get()
            .a();
    }

    /**
     * Only the location's x, y and z enter the packet; its world is not used. The seed is passed
     * through unchanged.
     */
    static Packet<?> createSoundPacket(final Location location, final Sound sound, final float volume, final float pitch, final long seed) {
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

    /**
     * Takes a key string such as "minecraft:entity.player.levelup", so the sound does not have to
     * exist as a Bukkit Sound; the category is SoundCategory.a, as in createSoundPacket.
     */
    static Packet<?> createNamedSoundPacket(final Location location, final String sound, final float volume, final float pitch, final long seed) {
        return new PacketPlayOutNamedSoundEffect(
            Holder.a(SoundEffect.a(MinecraftKey.a(sound))),
            SoundCategory.a,
            location.getX(),
            location.getY(),
            location.getZ(),
            volume,
            pitch,
            seed
        );
    }

    /**
     * T is chosen by the caller and erased, so a wrong T fails with ClassCastException at the call
     * site rather than here.
     */
    static <T extends Tag<?>> T readValue(final NBTBase value) {
        return (T) wrapNbt(value);
    }

    /**
     * Dispatches on the standard NBT tag ids 1 to 12, as the casts show; any other id, such as 0,
     * yields null. Lists and compounds recurse through readValue and drop entries that come back
     * null, so a three-element list with one unmapped element becomes two entries.
     */
    static Tag<?> wrapNbt(final NBTBase self) {
        switch (self.b()) {
        case 1:
            return new ByteTag2(((NBTTagByte) self).j());
        case 2:
            return new NBTShortValue(((NBTTagShort) self).i());
        case 3:
            return new IntTag2(((NBTTagInt) self).h());
        case 4:
            return new LongTagValue(((NBTTagLong) self).g());
        case 5:
            return new FloatTag2(((NBTTagFloat) self).l());
        case 6:
            return new DoubleTag2(((NBTTagDouble) self).k());
        case 7:
            return new ByteArrayTag2(((NBTTagByteArray) self).e());
        case 8:
            return new ItemIdTag(self.p_().get());
        case 9:
            final NBTTagList nbtList = (NBTTagList) self;
            final ListTag simpleList = new ListTag(new ArrayList<>(nbtList.size()));

            for (int i = 0; i < nbtList.size(); i ++) {
                final Tag<?> simpleValue = readValue(nbtList.c(i));
                if (simpleValue != null)
                    simpleList.getValue().add(simpleValue);
            }

            return simpleList;
        case 10:
            final NBTTagCompound nbtCompound = (NBTTagCompound) self;
            final CompoundTag2 simpleCompound = new CompoundTag2(new ArrayList<>(nbtCompound.i()));

            for (final String key : nbtCompound.e()) {
                final Tag<?> simpleValue = readValue(nbtCompound.a(key));
                if (simpleValue != null)
                    simpleCompound.getValue().add(new CompoundEntry(key, simpleValue));
            }

            return simpleCompound;
        case 11:
            return new IntArrayTag2(((NBTTagIntArray) self).g());
        case 12:
            return new LongArrayTagValue(((NBTTagLongArray) self).g());
        default:
            return null;
        }
    }

    /**
     * As with readValue, the caller picks T without a check.
     */
    static <T extends NBTBase> T unwrapValue(final Tag<?> self) {
        return (T) toNbt(self);
    }

    /**
     * Unhandled getType values yield null, which the list and compound branches skip. BOOLEAN has
     * no NBT type of its own and is written as a byte 1 or 0, so it comes back from wrapNbt as a
     * ByteTag2 rather than a BooleanTag.
     */
    static NBTBase toNbt(final Tag<?> simple) {
        switch (simple.getType()) {
        case BYTE:
            return NBTTagByte.a(((ByteTag2) simple).getValue());
        case SHORT:
            return NBTTagShort.a(((NBTShortValue) simple).getValue());
        case INTEGER:
            return NBTTagInt.a(((IntTag2) simple).getValue());
        case LONG:
            return NBTTagLong.a(((LongTagValue) simple).getValue());
        case FLOAT:
            return NBTTagFloat.a(((FloatTag2) simple).getValue());
        case DOUBLE:
            return NBTTagDouble.a(((DoubleTag2) simple).getValue());
        case ARRAY_BYTE:
            return new NBTTagByteArray(((ByteArrayTag2) simple).getValue());
        case STRING:
            return NBTTagString.a(((ItemIdTag) simple).getValue());
        case BOOLEAN:
            return NBTTagByte.a((byte) (((BooleanTag) simple).getValue() ? 1 : 0));
        case COLLECTION:
            final ListTag list = (ListTag) simple;
            final NBTTagList nbtList = new NBTTagList();

            for (final Tag<?> entry : list.getValue()) {
                final NBTBase nbtEntry = unwrapValue(entry);
                if (nbtEntry != null)
                    nbtList.add(nbtEntry);
            }

            return nbtList;
        // The COLLECTION_FLAGS case is read as a CompoundTag2. Each CompoundEntry key becomes a
        // compound key, and entries whose value converts to null are left out.
        case COLLECTION_FLAGS:
            final CompoundTag2 compound = (CompoundTag2) simple;
            final NBTTagCompound nbtCompound = new NBTTagCompound();

            for (final CompoundEntry entry : compound.getValue()) {
                final NBTBase nbtEntry = unwrapValue(entry.getValue());
                if (nbtEntry != null)
                    nbtCompound.a(entry.getKey(), nbtEntry);
            }

            return nbtCompound;
        case ARRAY_INTEGER:
            return new NBTTagIntArray(((IntArrayTag2) simple).getValue());
        case ARRAY_LONG:
            return new NBTTagLongArray(((LongArrayTagValue) simple).getValue());
        default:
            return null;
        }
    }
}
