// Stand-in for the Advanced Slime Paper / Advanced SlimeWorldManager API (not served here).
// Its NBT types are the real flow-nbt (com.flowpowered:flow-nbt), which the stubs module must depend on.
package com.infernalsuite.aswm.api.world.properties;

import com.flowpowered.nbt.CompoundMap;
import com.flowpowered.nbt.CompoundTag;

public class SlimePropertyMap {

    private final CompoundMap properties;

    public SlimePropertyMap() {
        this(new CompoundMap());
    }

    public SlimePropertyMap(CompoundMap properties) {
        this.properties = properties;
    }

    public CompoundMap getProperties() {
        return properties;
    }

    public CompoundTag toCompound() {
        return new CompoundTag("properties", properties);
    }

    public static SlimePropertyMap fromCompound(CompoundTag compound) {
        return new SlimePropertyMap(compound.getValue());
    }
}
