/*
 * Stores a SlimePropertyMap inside the generic PropertyMapCodec and converts it to and from NBT
 * bytes. getBytes writes the map's properties as one compound tag with an empty name. setBytes
 * reads that tag back into a new map. An empty byte array stands for "no value" in both
 * directions.
 */
package de.ralvoria.bedwars;

import com.flowpowered.nbt.CompoundTag;
import com.flowpowered.nbt.stream.NBTInputStream;
import com.flowpowered.nbt.stream.NBTOutputStream;
import com.infernalsuite.aswm.api.world.properties.SlimePropertyMap;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import lombok.SneakyThrows;

class PropertyMapHolder extends PropertyMapCodec {

    public PropertyMapHolder(@Nullable final Object value) {
        super(value);
    }

    @Override
    public boolean isSupported(final Object value) {
        // Only SlimePropertyMap values are accepted by this holder.
        return value instanceof SlimePropertyMap;
    }

    @Override
    @SneakyThrows
    public byte[] getBytes() {
        if (!isPresent())
            return new byte[0];

        final ByteArrayOutputStream buff = new ByteArrayOutputStream();
        final NBTOutputStream writer = new NBTOutputStream(buff);
        final SlimePropertyMap map = (SlimePropertyMap) get();

        writer.writeTag(new CompoundTag("", map.getProperties()));
        // Closing the writer flushes it, which must happen before the buffer is copied out.
        writer.close();

        return buff.toByteArray();
    }

    @Override
    @SneakyThrows
    public void setBytes(final byte[] bytes) {
        if (bytes.length == 0) {
            setValue(null);
            return;
        }

        final NBTInputStream reader = new NBTInputStream(new ByteArrayInputStream(bytes));
        // Throws ClassCastException if the root tag is not a compound; IOExceptions escape through
        // @SneakyThrows.
        final CompoundTag tag = (CompoundTag) reader.readTag();

        setValue(new SlimePropertyMap(tag.getValue()));
    }
}
