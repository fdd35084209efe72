/*
 * Turns a slime property map into bytes and back for the newer slime plugin, using flowpowered's
 * NBT streams directly. `toBytes` writes the map's compound with `NBTOutputStream`. `fromBytes`
 * reads one tag back and rebuilds the map from it. An empty byte array stands for no properties in
 * both directions.
 */
package de.ralvoria.bedwars;

import com.flowpowered.nbt.CompoundTag;
import com.flowpowered.nbt.stream.NBTInputStream;
import com.flowpowered.nbt.stream.NBTOutputStream;
import com.infernalsuite.aswm.api.world.properties.SlimePropertyMap;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class SlimePropertyWrapper extends WorldDataHolder {

    public SlimePropertyWrapper(@Nullable Object data) {
        super(data);
    }

    @Override
    public boolean isSupported(Object data) {
        return data instanceof SlimePropertyMap;
    }

    @Override
    public byte[] toBytes() throws IOException {
        if (!isPresent())
            return new byte[0];

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final NBTOutputStream nbtOut = new NBTOutputStream(out);

        nbtOut.writeTag(((SlimePropertyMap) get()).toCompound());
        // Closing finishes the NBT stream so everything written has reached `out` before its bytes
        // are taken.
        nbtOut.close();

        return out.toByteArray();
    }

    @Override
    public void fromBytes(byte[] bytes) throws IOException {
        if (bytes.length == 0) {
            setValue(null);
            return;
        }

        // The first tag read must be a compound, or this cast throws `ClassCastException`.
        setValue(SlimePropertyMap.fromCompound((CompoundTag) new NBTInputStream(new ByteArrayInputStream(bytes)).readTag()));
    }
}
